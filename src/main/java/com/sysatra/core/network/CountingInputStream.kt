package com.sysatra.core.network

import java.io.FilterInputStream
import java.io.InputStream

/** Reports read progress while delegating to [stream], so the bytes are streamed not buffered. */
internal class CountingInputStream(
    stream: InputStream,
    private val file: ModelPackFile,
    private val onProgress: (Long, Long) -> Unit,
) : FilterInputStream(stream) {
    var count = 0L
    private var reported = 0L

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = super.read(buffer, offset, length)
        if (read > 0) note(read.toLong())
        return read
    }

    override fun read(): Int {
        val byte = super.read()
        if (byte >= 0) note(1L)
        return byte
    }

    private fun note(bytes: Long) {
        count += bytes
        // Report at most every 256 KiB, and once the full size is reached.
        if (count - reported >= 256 * 1024 || count == file.byteSize) {
            reported = count
            onProgress(count, file.byteSize)
        }
    }
}
