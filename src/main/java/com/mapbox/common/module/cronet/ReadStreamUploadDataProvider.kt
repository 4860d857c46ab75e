package com.mapbox.common.module.cronet

import com.mapbox.bindgen.DataRef
import com.mapbox.common.Buffer
import com.mapbox.common.SizedReadStream
import java.io.IOException
import java.nio.ByteBuffer
import org.chromium.net.UploadDataProvider
import org.chromium.net.UploadDataSink

/**
 * Cronet <-> com.mapbox.common.SizedReadStream bridge
 */
class ReadStreamUploadDataProvider(
    private val commonReadStream: SizedReadStream,
    maxChunkSize: Int,
) : UploadDataProvider() {
    /**
     * Cronet treats a negative length as unknown size and sends a chunked upload, so a null
     * totalSize becomes -1.
     */
    private val size: Long = commonReadStream.totalSize ?: -1L
    private val isChunked = size < 0

    private val chunkBuffer = ByteBuffer.allocateDirect(maxChunkSize)
    /**
     * Limit 0 leaves nothing remaining, so the first ensureDataInDataRefBuffer call reads from the
     * stream.
     */
    private val dataRefBuffer = ByteBuffer.allocateDirect(maxChunkSize).apply {
        limit(0)
    }
    private val commonBuffer = Buffer(DataRef(dataRefBuffer))

    private var chunkBufferReadPosition = 0
    private var chunksRead = 0L

    override fun getLength(): Long = size

    override fun read(uploadDataSink: UploadDataSink?, byteBuffer: ByteBuffer?) {
        try {
            readChunk()
        } catch (throwable: Throwable) {
            uploadDataSink?.onReadError(IOException("Error reading from ReadStream", throwable))
            return
        }

        val view = chunkBuffer.duplicate().apply {
            flip()
            position(chunkBufferReadPosition)
        }

        if (byteBuffer == null) {
            uploadDataSink?.onReadError(IOException("Target ByteBuffer is null"))
            return
        }
        copyBytes(view, byteBuffer)
        val streamDrained = !dataRefBuffer.hasRemaining() && commonReadStream.isExhausted()

        // When fewer than a quarter of capacity is left unread (under 16384 of 65536) and the
        // stream has more, unread bytes move to the front so readChunk can refill the freed space.
        // A body within one chunk stays whole, so a rewind can send it again.
        if (view.remaining() < chunkBuffer.capacity() / 4 && !streamDrained) {
            val result = view.compact()
            chunkBuffer.position(result.position())
            result.flip()
        }

        chunkBufferReadPosition = view.position()

        // The end is signalled only for chunked uploads, once the bytes buffered in both buffers and
        // the stream are drained.
        val reachedEnd = isChunked && !view.hasRemaining() && streamDrained

        uploadDataSink?.onReadSucceeded(reachedEnd)
    }

    override fun rewind(uploadDataSink: UploadDataSink?) {
        // The stream cannot be rewound, so rewinding only works while at most one chunk has been
        // read.
        if (chunksRead <= 1) {
            chunkBufferReadPosition = 0
            uploadDataSink?.onRewindSucceeded()
        } else {
            uploadDataSink?.onRewindError(
                IOException("ReadStream cannot be rewound after multiple chunks have been read"),
            )
        }
    }

    private fun readChunk() {
        var totalBytesRead = 0
        while (chunkBuffer.hasRemaining() && ensureDataInDataRefBuffer()) {
            val bytesRead = copyBytes(dataRefBuffer, chunkBuffer)
            totalBytesRead += bytesRead
        }
        // Reads that copy no bytes are not counted, so they do not block a later rewind.
        if (totalBytesRead > 0) {
            chunksRead += 1
        }
    }

    private fun ensureDataInDataRefBuffer(): Boolean {
        if (dataRefBuffer.hasRemaining()) {
            return true
        }

        if (commonReadStream.isExhausted()) {
            return false
        }

        val readResult = commonReadStream.read(commonBuffer)
        readResult.onError { throw IOException(it) }
        val numBytesRead = readResult.value!!

        // Exposes exactly the bytes the stream just wrote into the shared buffer.
        dataRefBuffer.position(0).limit(numBytesRead.toInt())

        return true
    }

    /** Copies as many bytes as both buffers allow, advancing both, and returns the count. */
    private fun copyBytes(source: ByteBuffer, target: ByteBuffer): Int {
        val count = minOf(source.remaining(), target.remaining())
        target.put(source.duplicate().apply { limit(position() + count) })
        source.position(source.position() + count)
        return count
    }
}
