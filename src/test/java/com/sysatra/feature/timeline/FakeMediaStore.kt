package com.sysatra.feature.timeline

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileNotFoundException
import java.time.LocalDate
import java.time.ZoneId
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * MediaStore as the app's listing reads it: images and videos, newest added first, paged by DATE_ADDED;
 * a row with a file (DATA) serves its bytes and MIME type.
 */
class FakeMediaStore : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val rows = if (uri.pathSegments.contains("images")) images else emptyList()
        val columns = projection ?: COLUMNS
        // As a device's MediaStore does for a column it lacks.
        columns.firstOrNull { it in rejectedColumns }?.let { throw IllegalArgumentException("Invalid column $it") }
        val cursor = MatrixCursor(columns)
        rows.filter { row ->
            when {
                selection == null -> true
                selection.startsWith(MediaStore.MediaColumns._ID) -> row.getValue(MediaStore.MediaColumns._ID).toString() in args!!
                selection.startsWith(MediaStore.MediaColumns.DATE_ADDED) ->
                    (row.getValue(MediaStore.MediaColumns.DATE_ADDED) as Long) < args!![0].toLong()
                else -> true
            }
        }.sortedByDescending { it.getValue(MediaStore.MediaColumns.DATE_ADDED) as Long }
            .forEach { row -> cursor.addRow(columns.map { row[it] }) }
        return cursor
    }

    override fun getType(uri: Uri): String? = row(uri)?.get(MediaStore.MediaColumns.MIME_TYPE) as String?

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = row(uri)?.get(MediaStore.MediaColumns.DATA) as String? ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun row(uri: Uri) = images.firstOrNull { it[MediaStore.MediaColumns._ID] == uri.lastPathSegment?.toLongOrNull() }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        private val COLUMNS = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
        )

        /** Registers the provider under MediaStore's authority and lists [rows] as the device's images. */
        fun install(vararg rows: Map<String, Any>) {
            images = rows.toList()
            rejectedColumns = emptySet()
            Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /**
         * Lists device photos [ids] (IMG_0051.jpg for 51), taken on 20 July 2024, each with a JPEG file as a device's row
         * has (no thumbnail decodes under Robolectric all the same), and lets the app read them.
         */
        fun installJpegs(vararg ids: Long) {
            val context = ApplicationProvider.getApplicationContext<Application>()
            val jpeg = File(context.cacheDir, "photo.jpg").apply {
                outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
            val file = mapOf(MediaStore.MediaColumns.DATA to jpeg.path, MediaStore.MediaColumns.MIME_TYPE to "image/jpeg")
            install(*ids.map { image(it, LocalDate.of(2024, 7, 20), "IMG_${"$it".padStart(4, '0')}.jpg") + file }.toTypedArray())
            shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        }

        @Volatile
        var images: List<Map<String, Any>> = emptyList()

        @Volatile
        var rejectedColumns: Set<String> = emptySet()

        fun image(id: Long, day: LocalDate, name: String): Map<String, Any> {
            val takenAt = day.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + id * 60_000
            return mapOf(
                MediaStore.MediaColumns._ID to id,
                MediaStore.MediaColumns.DATE_TAKEN to takenAt,
                MediaStore.MediaColumns.DATE_ADDED to takenAt / 1000,
                MediaStore.MediaColumns.DISPLAY_NAME to name,
                MediaStore.MediaColumns.WIDTH to 4000,
                MediaStore.MediaColumns.HEIGHT to 3000,
                MediaStore.MediaColumns.RELATIVE_PATH to "DCIM/Camera/",
            )
        }
    }
}
