/*
 * Decides whether a content URI holds a motion photo by reading at most three windows of the file.
 * It first reads a 256 KiB header, extends that to 1 MiB when an XMP packet is opened but not
 * closed, and otherwise reads the final 256 KiB. A motion-photo declaration in the header returns
 * true. Any other XMP returns false without reading the tail. Failing those, an ftyp box in the
 * tail decides. Any thrown error is logged and yields false.
 */
package com.sysatra.app.indexing

import android.content.ContentResolver
import android.net.Uri
import android.util.Log
import com.sysatra.feature.shared.MotionPhotoExtractor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object MotionPhotoUriProbe {
    private const val TAG = "MotionPhotoUriProbe"
    private const val HEADER_BYTES = 256 * 1024L
    /** Header read size used when the XMP packet is opened but not closed in the first window. */
    private const val HEADER_EXTEND_BYTES = 1024 * 1024L
    private const val TAIL_BYTES = 256 * 1024L
    private const val MIN_CONTAINER_BYTES = 64L

    fun probe(resolver: ContentResolver, uri: Uri): Boolean =
        try {
            // A null descriptor yields false.
            resolver.openFileDescriptor(uri, "r")?.use { pfd ->
                val length = pfd.statSize
                // Files under 64 bytes are rejected without reading.
                if (length < MIN_CONTAINER_BYTES) return@use false
                val channel = FileInputStream(pfd.fileDescriptor).channel
                val headerWindow = minOf(length, HEADER_BYTES).toInt()
                var headerBytes = readAt(channel, 0, headerWindow)
                if (MotionPhotoExtractor.declaresMotionPhoto(headerBytes, length)) {
                    return@use true
                }
                // The wider read happens only when the file extends past the first window.
                if (MotionPhotoExtractor.xmpOpenedButNotClosed(headerBytes) && length > headerWindow) {
                    val extendedWindow = minOf(length, HEADER_EXTEND_BYTES).toInt()
                    headerBytes = readAt(channel, 0, extendedWindow)
                    if (MotionPhotoExtractor.declaresMotionPhoto(headerBytes, length)) {
                        return@use true
                    }
                }
                // This check runs on the extended bytes when they were read.
                if (MotionPhotoExtractor.containsXmp(headerBytes)) {
                    return@use false
                }
                // The whole file already fit in the header, so a tail read would repeat it.
                if (length <= headerWindow) return@use false
                val tailWindow = minOf(length, TAIL_BYTES).toInt()
                // For a 5 MiB file, the tail starts at 5 MiB minus 256 KiB.
                val tailOffset = length - tailWindow
                val tailBytes = readAt(channel, tailOffset, tailWindow)
                MotionPhotoExtractor.tailContainsFtyp(tailBytes)
            } ?: false
        } catch (throwable: Throwable) {
            Log.w(TAG, "motion photo probe failed uri=$uri", throwable)
            false
        }

    private fun readAt(channel: FileChannel, offset: Long, size: Int): ByteArray {
        val buffer = ByteBuffer.allocate(size)
        channel.position(offset)
        // A single read may fill the buffer only partly, so this loops. At end of file it stops,
        // and the returned array may be shorter than size.
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer)
            if (read < 0) break
        }
        buffer.flip()
        return ByteArray(buffer.remaining()).also(buffer::get)
    }
}
