package com.mapbox.common.module.cronet

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.junit.Test

/** Plays Cronet: reads a chunked upload with a buffer smaller than a chunk until the provider signals its end. */
class UploadExample {
  @Test
  fun run() {
    val bytes = "The quick brown fox jumps over the lazy dog, three chunks' worth.".toByteArray()
    val provider = ReadStreamUploadDataProvider(BytesReadStream(bytes, 10, null), 24)
    val sink = RecordingSink()
    val received = ByteArrayOutputStream()
    println("length: ${provider.length}")
    while (sink.lastChunk != true) {
      val buffer = ByteBuffer.allocate(16)
      provider.read(sink, buffer)
      received.write(buffer.array(), 0, buffer.position())
      println("read ${buffer.position()} bytes, last: ${sink.lastChunk}")
    }
    println("received: ${received.toString(Charsets.UTF_8)}")
  }
}
