package com.sysatra.feature.timeline

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileNotFoundException
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * MediaStore as the app's listing reads it: images and videos, newest added first, paged by DATE_ADDED;
 * a row with a file (DATA) serves its bytes and MIME type. As a device's does for the app's writes, it takes an
 * image row (a new id, its file at RELATIVE_PATH/DISPLAY_NAME under [volume], in the album of its folder), which
 * the app writes (openFile), updates (IS_PENDING hides it until 0) and deletes; the other rows stay read-only.
 */
class FakeMediaStore : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val rows = if (uri.pathSegments.contains("images")) images.filter { it[MediaStore.MediaColumns.IS_PENDING] != 1 } else emptyList()
        val columns = projection ?: COLUMNS
        // As a device's MediaStore does for a column it lacks.
        columns.firstOrNull { it in rejectedColumns }?.let { throw IllegalArgumentException("Invalid column $it") }
        val cursor = MatrixCursor(columns)
        rows.filter { row ->
            when {
                selection == null -> true
                selection.startsWith(MediaStore.MediaColumns._ID) -> row.getValue(MediaStore.MediaColumns._ID).toString() in args!!
                selection.startsWith(MediaStore.MediaColumns.DATE_ADDED) ->
                    (row.getValue(MediaStore.MediaColumns.DATE_ADDED) as Long) < args!![0].toLong() ||
                        // DATE_ADDED < ? OR (DATE_ADDED = ? AND _ID < ?): the rest of the cursor's second.
                        args.size == 3 && row.getValue(MediaStore.MediaColumns.DATE_ADDED) as Long == args[1].toLong() &&
                        (row.getValue(MediaStore.MediaColumns._ID) as Long) < args[2].toLong()
                selection.startsWith(MediaStore.MediaColumns.BUCKET_ID) -> row[MediaStore.MediaColumns.BUCKET_ID].toString() == args!![0]
                // RELATIVE_PATH = or LIKE a path, then the exporter's DISPLAY_NAME = ? OR DISPLAY_NAME LIKE ?.
                selection.startsWith(MediaStore.MediaColumns.RELATIVE_PATH) -> like(row[MediaStore.MediaColumns.RELATIVE_PATH], args!![0]) && (
                    args.size == 1 || row[MediaStore.MediaColumns.DISPLAY_NAME] == args[1] ||
                        like(row[MediaStore.MediaColumns.DISPLAY_NAME], args[2])
                    )
                else -> true
            }
        }.sortedByDescending { it.getValue(MediaStore.MediaColumns.DATE_ADDED) as Long }
            .forEach { row -> cursor.addRow(columns.map { row[it] }) }
        return cursor
    }

    override fun getType(uri: Uri): String? = row(uri)?.get(MediaStore.MediaColumns.MIME_TYPE) as String?

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = row(uri)?.get(MediaStore.MediaColumns.DATA) as String? ?: throw FileNotFoundException(uri.toString())
        val access = if (ownRow(uri) != null) ParcelFileDescriptor.parseMode(mode) else ParcelFileDescriptor.MODE_READ_ONLY
        return ParcelFileDescriptor.open(File(path), access)
    }

    private fun row(uri: Uri) = images.firstOrNull { it[MediaStore.MediaColumns._ID] == uri.lastPathSegment?.toLongOrNull() }

    /** The row at [uri] if the app inserted it: the app writes, updates and deletes only its own rows. */
    private fun ownRow(uri: Uri) = row(uri)?.takeIf { it[MediaStore.MediaColumns.OWNER_PACKAGE_NAME] == context!!.packageName }

    /** SQL's LIKE: % any text, _ any character, case aside. */
    private fun like(value: Any?, pattern: String): Boolean {
        val regex = pattern.map { when (it) { '%' -> ".*"; '_' -> "."; else -> Regex.escape("$it") } }.joinToString("")
        return value != null && Regex(regex, RegexOption.IGNORE_CASE).matches("$value")
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (!uri.pathSegments.contains("images")) return null
        val id = (images.maxOfOrNull { it.getValue(MediaStore.MediaColumns._ID) as Long } ?: 0) + 1
        val root = volume ?: context!!.cacheDir
        val path = values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_PICTURES
        val folder = File(root, path).apply { mkdirs() }
        val file = File(folder, values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "$id")
        val row = mapOf(
            MediaStore.MediaColumns._ID to id, MediaStore.MediaColumns.DATE_ADDED to System.currentTimeMillis() / 1000,
            MediaStore.MediaColumns.OWNER_PACKAGE_NAME to context!!.packageName,
        ).with(values) + fileColumns(root, file)
        images = images + row
        changed()
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val row = ownRow(uri) ?: return 0
        images = images - row
        File(row.getValue(MediaStore.MediaColumns.DATA) as String).delete()
        changed()
        return 1
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val row = ownRow(uri) ?: return 0
        images = images.map { if (it === row) it.with(values) else it }
        changed()
        return 1
    }

    /** Tells the observers of the images, as a device's MediaStore does after each change. */
    private fun changed() =
        context!!.contentResolver.notifyChange(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), null)

    /** The row with [values] put (a null value clears its column). */
    private fun Map<String, Any>.with(values: ContentValues?): Map<String, Any> =
        values?.keySet().orEmpty().fold(this) { row, key -> values!!.get(key)?.let { row + (key to it) } ?: (row - key) }

    companion object {
        private val COLUMNS = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
        )

        /** Registers the provider under MediaStore's authority and lists [rows] as the device's images. */
        fun install(vararg rows: Map<String, Any>) {
            images = rows.toList()
            rejectedColumns = emptySet()
            volume = null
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

        /** Where the files of inserted rows go, RELATIVE_PATH under it; the app's cache dir when null. */
        @Volatile
        var volume: File? = null

        /** A file's columns as a device's MediaStore gives them: its path, and its folder under [root] as its album (bucket). */
        fun fileColumns(root: File, file: File): Map<String, Any> {
            val folder = file.absoluteFile.parentFile
            return mapOf(
                MediaStore.MediaColumns.DATA to file.absolutePath,
                MediaStore.MediaColumns.RELATIVE_PATH to folder.relativeTo(root.absoluteFile).path + "/",
                MediaStore.MediaColumns.BUCKET_ID to folder.path.lowercase(Locale.ROOT).hashCode(),
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME to folder.name,
            )
        }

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
