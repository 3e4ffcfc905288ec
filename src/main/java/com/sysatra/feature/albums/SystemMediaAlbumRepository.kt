/*
 * Queries MediaStore images to list the device's albums and the image ids inside one album. The
 * listing groups image rows by bucket id and counts them, and any query failure leaves an empty or
 * partial list. The per-bucket id lookup instead passes query failures on to its caller. Both
 * queries use the same image collection URI, chosen by API level.
 */
package com.sysatra.feature.albums

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Reads the device's image albums (MediaStore buckets) and the media ids in one bucket.
 */
class SystemMediaAlbumRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) : SystemAlbumBucketMediaIds {
    /** Albums with at least one image, sorted by name; a bucket without a name gets a blank title. */
    fun listUserAlbums(): List<SystemMediaAlbumSummary> {
        val projection = arrayOf(
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        )
        val sort = "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} COLLATE NOCASE ASC"
        // A LinkedHashMap keeps first-seen order, which is the query's name order, so the result
        // stays sorted. Each bucket keeps the name from its first row, and its count rises by one
        // per row. Example: rows (9, Pets), (7, Trips), (7, Trips) give Pets with 1, then Trips
        // with 2.
        val acc = LinkedHashMap<String, Pair<String, Int>>()
        // Any failure is dropped here, and whatever was counted before it is still returned.
        runCatching {
            context.contentResolver.query(imagesCollection(), projection, null, null, sort)?.use { cursor ->
                val colId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
                val colName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                while (cursor.moveToNext()) {
                    // Rows without a bucket id are skipped and not counted in any album.
                    val id = cursor.getString(colId)?.takeIf { it.isNotBlank() } ?: continue
                    val name = cursor.getString(colName).orEmpty()
                    val prev = acc[id]
                    acc[id] = if (prev == null) name to 1 else prev.first to prev.second + 1
                }
            }
        }
        return acc.map { (id, pair) -> SystemMediaAlbumSummary(id, pair.first, pair.second) }
    }

    /** Media ids in the bucket, newest first. */
    override fun mediaIdsInBucket(bucketId: String): List<Long> {
        if (bucketId.isBlank()) return emptyList()
        val ids = ArrayList<Long>()
        runCatching {
            context.contentResolver.query(
                imagesCollection(),
                arrayOf(MediaStore.Images.Media._ID),
                "${MediaStore.Images.Media.BUCKET_ID} = ?",
                arrayOf(bucketId),
                "${MediaStore.Images.Media.DATE_TAKEN} DESC",
            )?.use { cursor ->
                val colId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                while (cursor.moveToNext()) ids += cursor.getLong(colId)
            }
        }.getOrThrow()
        return ids
    }

    /**
     * From Android Q onward the external volume is named explicitly, and earlier versions use the
     * legacy external content URI.
     */
    private fun imagesCollection(): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
}
