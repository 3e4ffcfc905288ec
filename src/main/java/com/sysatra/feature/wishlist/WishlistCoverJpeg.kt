package com.sysatra.feature.wishlist

import android.content.Context
import android.net.Uri
import com.sysatra.feature.shared.StillJpegEncoder

/** Reads a library photo and encodes it as the JPEG uploaded for a wishlist cover. */
object WishlistCoverJpeg {
    /** Null when the photo can't be read or decoded. */
    fun encode(context: Context, uri: String): ByteArray? {
        val bytes = runCatching {
            context.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
        }.getOrNull() ?: return null
        return StillJpegEncoder.toBaselineJpeg(bytes)
    }
}
