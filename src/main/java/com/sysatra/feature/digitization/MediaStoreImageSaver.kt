/*
 * Writes a finished scan's JPEG bytes into the shared image collection through MediaStore, then
 * reads the stored image back to confirm it decodes. On Android 10 and later, the item is inserted
 * as pending under a relative Pictures folder and published only after the bytes are written.
 */
package com.sysatra.feature.digitization

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MediaStoreImageSaver
@Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // Any thrown error, including those from error(), becomes Result.failure instead of
    // propagating.
    fun saveScanMaster(jpeg: ByteArray, scanId: String): Result<Unit> = runCatching {
        // take(8) uses a shorter scanId whole; the timestamp separates repeated saves of the same
        // scan made in different seconds.
        val displayName = "SysaTra_scan_${scanId.take(8)}_${timestamp()}.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/SysaTra")
                // IS_PENDING hides the new item from other apps until it is cleared below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("无法写入系统相册")
        try {
            resolver.openOutputStream(uri)?.use { output ->
                output.write(jpeg)
            } ?: error("无法打开相册输出流")
        } catch (e: Exception) {
            // Removes the half-written entry before rethrowing, so a failed write leaves no empty
            // image behind.
            resolver.delete(uri, null, null)
            throw e
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        // Verify decode round-trip
        val check = resolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input)
        }
        // A null decode marks the save as failed.
        if (check == null) error("保存后图片无法读取")
    }

    // Locale.US keeps the digits ASCII whatever the device locale is.
    private fun timestamp(): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
}
