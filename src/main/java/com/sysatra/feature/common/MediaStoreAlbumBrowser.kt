/*
 * Lists the photo buckets in the MediaStore images collection and checks whether a bucket can take
 * new images. Both public calls run on the IO dispatcher and read through imagesCollection.
 * resolveBucketWriteContext scans one bucket newest-first for a directory and the file names
 * already in it. isBucketValid accepts a bucket only when that scan returns a context.
 */
package com.sysatra.feature.common

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 查询 MediaStore 图片相册（bucket）列表，并校验所选 bucket_id。
 */
@Singleton
class MediaStoreAlbumBrowser @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    suspend fun listWritableAlbums(): List<MediaStoreAlbumSummary> = withContext(Dispatchers.IO) {
        queryAlbumSummaries()
    }

    suspend fun isBucketValid(bucketId: String): Boolean = withContext(Dispatchers.IO) {
        // The blank check short-circuits, so a blank id never reaches the query.
        bucketId.isNotBlank() && resolveBucketWriteContext(bucketId) != null
    }

    /** 按修改时间倒序，取首个非空 relative_path 作为目录，并收集该桶中已有的文件名。 */
    internal fun resolveBucketWriteContext(bucketId: String): BucketWriteContext? {
        if (bucketId.isBlank()) return null
        // relative_path only exists from Android 10 on, so older devices have no write directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val uri = imagesCollection()
        val projection = arrayOf(MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.DISPLAY_NAME)
        val selection = "${MediaStore.Images.Media.BUCKET_ID} = ?"
        val args = arrayOf(bucketId)

        var relativePath: String? = null
        val displayNames = linkedSetOf<String>()
        // If the resolver returns no cursor, the elvis after use makes the whole method return
        // null.
        context.contentResolver.query(
            uri,
            projection,
            selection,
            args,
            "${MediaStore.Images.Media.DATE_MODIFIED} DESC",
        )?.use { cursor ->
            val colRp = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
            val colName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            while (cursor.moveToNext()) {
                // Rows arrive newest-first, so the kept path is the newest non-blank one. For
                // example, rows with paths blank, "Pictures/A/" and "Pictures/B/" yield
                // "Pictures/A/".
                if (relativePath == null) {
                    relativePath = cursor.getString(colRp)?.takeIf { it.isNotBlank() }
                }
                // Names are gathered from every row, not only the first. The linked set drops
                // duplicates and keeps newest-first order.
                cursor.getString(colName)?.takeIf { it.isNotBlank() }?.let { displayNames.add(it) }
            }
        } ?: return null
        // A bucket that has rows but no usable relative_path still counts as unresolvable.
        val rp = relativePath ?: return null
        // The caller receives a new mutable set, separate from the local one.
        return BucketWriteContext(relativePath = rp, existingDisplayNames = displayNames.toMutableSet())
    }

    private fun queryAlbumSummaries(): List<MediaStoreAlbumSummary> {
        val uri = imagesCollection()
        val projection = arrayOf(
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        )
        // The map keeps insertion order, so buckets come out in the case-insensitive name order of
        // their first row.
        val sort = "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} COLLATE NOCASE ASC"
        val acc = LinkedHashMap<String, Pair<String, Int>>()
        context.contentResolver.query(uri, projection, null, null, sort)?.use { cursor ->
            val colBucketId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
            val colBucketName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            while (cursor.moveToNext()) {
                // Rows without a bucket id are skipped and not counted.
                val id = cursor.getString(colBucketId)?.takeIf { it.isNotBlank() } ?: continue
                val name =
                    cursor.getString(colBucketName)?.takeIf { it.isNotBlank() }
                        ?: AlbumSummaryFallback.displayName
                // Only the first row's name is kept; later rows only add to the count. For
                // example, three rows in bucket "42" give (first name, 3).
                acc[id] = when (val prev = acc[id]) {
                    null -> name to 1
                    else -> prev.first to prev.second + 1
                }
            }
        }
        return acc.map { (id, pair) ->
            MediaStoreAlbumSummary(
                id,
                pair.first,
                pair.second,
            )
        }
    }

    /**
     * From Android 10 on, the external volume URI is used; older devices use the legacy external
     * URI.
     */
    private fun imagesCollection(): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

    data class BucketWriteContext(
        val relativePath: String,
        val existingDisplayNames: MutableSet<String>,
    )

    private object AlbumSummaryFallback {
        /**
         * Used when a bucket's display name is null or blank.
         */
        const val displayName = "相册"
    }
}
