package com.sysatra.feature.common

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * MediaStore's images table as far as the app's savers use it: rows, their bytes and updates.
 * [install] registers it for the media authority in the running test.
 */
class InTestGallery : ContentProvider() {
    val rows = mutableListOf<ContentValues>()
    val files = mutableListOf<ByteArrayOutputStream>()
    var refuse = false

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (refuse) return null
        rows += ContentValues(values)
        val row = ContentUris.withAppendedId(uri, rows.size.toLong())
        // Each row's bytes, through the resolver's stream hooks.
        val bytes = ByteArrayOutputStream().also { files += it }
        val resolver = shadowOf(context!!.contentResolver)
        resolver.registerOutputStream(row, bytes)
        resolver.registerInputStreamSupplier(row) { ByteArrayInputStream(bytes.toByteArray()) }
        return row
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        rows[ContentUris.parseId(uri).toInt() - 1].putAll(values)
        return 1
    }

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri) = "image/jpeg"

    companion object {
        fun install(): InTestGallery = Robolectric.setupContentProvider(InTestGallery::class.java, MediaStore.AUTHORITY)
    }
}
