package com.sysatra.feature.common

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Size

object MediaStoreThumbnailLoader {

    fun canLoad(uri: String): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            uri.startsWith("content://")

    fun load(context: Context, uri: String, sizePx: Int): Bitmap? {
        if (!canLoad(uri)) return null
        val parsed = runCatching { Uri.parse(uri) }.getOrNull() ?: return null
        // A size of zero or less becomes a 1×1 request.
        val side = sizePx.coerceAtLeast(1)
        return runCatching {
            context.contentResolver.loadThumbnail(
                parsed,
                Size(side, side),
                null,
            )
        }.getOrNull()
    }
}
