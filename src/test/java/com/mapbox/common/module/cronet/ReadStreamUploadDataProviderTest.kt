/*
 * Drives ReadStreamUploadDataProvider as Cronet would, reading into ByteBuffers over a scripted
 * stream and recording each sink callback. The tests check that known-length and chunked bodies
 * arrive whole and in order. They check that a chunked body raises the end flag only on its last
 * read, and that rewinding works after 5 bytes but not after 28. They also check that a stream
 * error reaches the sink.
 */
package com.mapbox.common.module.cronet

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.ExpectedFactory
import com.mapbox.common.Buffer
import com.mapbox.common.SizedReadStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.chromium.net.UploadDataSink
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A stream over [bytes] that hands over at most [perRead] bytes a read, or [error] when set. */
class BytesReadStream(
  private val bytes: ByteArray,
  private val perRead: Int,
  override val totalSize: Long?,
  private val error: String? = null,
) : SizedReadStream {
  private var offset = 0

  override fun isExhausted() = offset == bytes.size

  override fun read(buffer: Buffer): Expected<String, Long> {
    if (error != null) return ExpectedFactory.createError(error)
    // Bounded by the per-read limit, the bytes left and the buffer's capacity: with 100 bytes,
    // perRead 16 and room for 16, the seventh read yields 4.
    val count = minOf(perRead, bytes.size - offset, buffer.data.buffer.capacity())
    // Writes through a cleared duplicate, so the given buffer's own position and limit stay
    // unchanged; only the returned count tells how much landed.
    buffer.data.buffer.duplicate().apply { clear() }.put(bytes, offset, count)
    offset += count
    return ExpectedFactory.createValue(count.toLong())
  }
}

/** Plays Cronet's sink: keeps the last answer of the provider. */
class RecordingSink : UploadDataSink() {
  /**
   * Stays null until a read succeeds, which the stream-error test relies on.
   */
  var lastChunk: Boolean? = null
  var error: Exception? = null
  var rewound = false

  override fun onReadSucceeded(finalChunk: Boolean) { lastChunk = finalChunk }
  override fun onReadError(exception: Exception) { error = exception }
  override fun onRewindSucceeded() { rewound = true }
  override fun onRewindError(exception: Exception) { error = exception }
}

class ReadStreamUploadDataProviderTest {
  private val bytes = ByteArray(100) { it.toByte() }
  private val sink = RecordingSink()

  /** Reads [times] times with a buffer of [size], or until a chunked upload ends; answers the bytes and end flags. */
  private fun ReadStreamUploadDataProvider.readAll(size: Int, times: Int = 100): Pair<ByteArray, List<Boolean>> {
    val out = ByteArrayOutputStream()
    val ends = mutableListOf<Boolean>()
    var total = 0L
    // A length of -1 marks a chunked body, which ends after a true end flag; a known length ends
    // once that many bytes have arrived.
    while (ends.size < times && (if (length < 0) ends.lastOrNull() != true else total < length)) {
      val target = ByteBuffer.allocate(size)
      read(sink, target)
      // The provider advances the target's position, so the position is the byte count of this
      // read.
      out.write(target.array(), 0, target.position())
      total += target.position()
      // lastChunk holds the answer to the read just made.
      ends += sink.lastChunk!!
    }
    return out.toByteArray() to ends
  }

  @Test
  fun knownLengthUploadArrivesWholeAndInOrder() {
    val provider = ReadStreamUploadDataProvider(BytesReadStream(bytes, 16, 100L), 16)
    assertEquals(100L, provider.length)
    // A 7-byte buffer takes 15 reads: fourteen full reads and one of 2 bytes.
    assertArrayEquals(bytes, provider.readAll(7).first)
  }

  @Test
  fun chunkedUploadArrivesWholeWithEndOnLastReadOnly() {
    val provider = ReadStreamUploadDataProvider(BytesReadStream(bytes, 5, null), 16)
    assertEquals(-1L, provider.length)
    val (received, ends) = provider.readAll(6)
    assertArrayEquals(bytes, received)
    // Exactly one read carries the end flag.
    assertEquals(listOf(true), ends.filter { it })
    assertTrue(ends.last())
  }

  @Test
  fun rewindWithinFirstChunkStartsAgainAtFirstByte() {
    val provider = ReadStreamUploadDataProvider(BytesReadStream(bytes, 16, 100L), 16)
    provider.readAll(5, times = 1)
    provider.rewind(sink)
    assertTrue(sink.rewound)
    assertArrayEquals(bytes, provider.readAll(7).first)
    // A body within one chunk, sent whole before a redirect asks for it again.
    val whole = ReadStreamUploadDataProvider(BytesReadStream(bytes, 100, 100L), 128)
    assertArrayEquals(bytes, whole.readAll(64).first)
    whole.rewind(sink)
    assertArrayEquals(bytes, whole.readAll(64).first)
  }

  @Test
  fun rewindAfterSecondChunkIsRefused() {
    val provider = ReadStreamUploadDataProvider(BytesReadStream(bytes, 16, 100L), 16)
    // Four 7-byte reads take 28 bytes, past the first 16.
    provider.readAll(7, times = 4)
    provider.rewind(sink)
    assertEquals(false, sink.rewound)
    // The refused rewind arrives as an IOException through onRewindError.
    assertTrue(sink.error is java.io.IOException)
  }

  @Test
  fun streamErrorGoesToTheSink() {
    val provider = ReadStreamUploadDataProvider(BytesReadStream(bytes, 16, 100L, error = "disk gone"), 16)
    provider.read(sink, ByteBuffer.allocate(8))
    // The stream's message reaches the sink as the cause of the reported exception.
    assertEquals("disk gone", sink.error?.cause?.message)
    assertEquals(null, sink.lastChunk)
  }
}
