package com.sysatra.feature.wishlist

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes each bitmap as a JPEG into Pictures/SysaTra. True only when every image was written; a
 * failure stops at that image.
 */
suspend fun saveWishlistExportJpegs(context: Context, bitmaps: List<Bitmap>): Boolean =
    withContext(Dispatchers.IO) {
        val stamp = System.currentTimeMillis()
        runCatching {
            bitmaps.forEachIndexed { index, bitmap ->
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "SysaTra_wishlist_${stamp}_${index + 1}.jpg")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/SysaTra")
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: error("no gallery entry")
                resolver.openOutputStream(uri)?.use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)) { "encode failed" }
                } ?: error("no output stream")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                }
            }
        }.isSuccess
    }

/** Frees the preview and every image to save; one bitmap held twice is freed once. */
fun recycleExportImages(images: WishlistExportImages) {
    (listOf(images.preview) + images.toSave).forEach { if (!it.isRecycled) it.recycle() }
}
