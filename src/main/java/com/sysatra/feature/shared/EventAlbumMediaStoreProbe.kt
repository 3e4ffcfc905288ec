/*
 * Reads image rows from the MediaStore external volume and returns each row's _ID as a decimal
 * string; it also exposes the same collection Uri so observers watch what is queried. On API 29
 * and later that Uri comes from getContentUri with VOLUME_EXTERNAL, and earlier versions use
 * EXTERNAL_CONTENT_URI.
 */
package com.sysatra.feature.shared

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class EventAlbumMediaStoreProbe @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun allImageLocalIds(): List<String> {
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val result = mutableListOf<String>()
        val cursor = context.contentResolver.query(
            collection,
            arrayOf(MediaStore.Images.Media._ID),
            null,
            null,
            null,
        ) ?: return result
        cursor.use {
            // Throws IllegalArgumentException if the _ID column is missing from the cursor.
            val idCol = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            while (it.moveToNext()) {
                result += it.getLong(idCol).toString()
            }
        }
        return result
    }

    fun imageContentUri(): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)!!
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI!!
        }
}
