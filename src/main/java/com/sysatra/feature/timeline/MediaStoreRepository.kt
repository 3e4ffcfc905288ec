/*
 * Reads photos and videos from the Android MediaStore and turns each row into a MediaPhotoItem for
 * a timeline. Full loads and pages query the image and video collections separately, newest first
 * by date added, and TimelineMediaHeadMerge.mergeSorted joins the two lists. Change signals come
 * from one ContentObserver registered on both collections, merged with manual refresh requests
 * sent through a shared flow. Every item query goes through queryMediaStore, which retries without
 * columns the provider names as invalid and then falls back to a second sort order. Id-based
 * helpers count rows, collect ids, check which ids still exist and read capture dates, splitting
 * IN lists into chunks of 900.
 */
package com.sysatra.feature.timeline

import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.CaptureDateResolver
import com.sysatra.feature.common.MotionPhotoHints
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Calendar
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.withContext

/**
 * A single instance is bound, so every collector of observePhotos and observeLibraryInvalidations
 * shares the same manualRefreshRequests flow.
 */
@Singleton
class MediaStoreRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /**
     * With no replay, a request made while nothing collects is lost. The one extra buffer slot
     * lets tryEmit succeed without suspending. If a second request arrives before collectors take
     * the first, tryEmit returns false, so a burst of requests collapses into one.
     */
    private val manualRefreshRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun refreshAccessiblePhotos() {
        // The result of tryEmit is ignored, and the call never suspends, so it can be made from
        // any thread.
        manualRefreshRequests.tryEmit(Unit)
    }

    /**
     * The result maps a media id to its DATE_TAKEN, or to null when that value is zero or
     * negative. URIs that are not MediaStore content URIs, and ids the provider does not return,
     * are left out of the map. Keys are bare ids, so if two collections return the same id, the
     * later query replaces the earlier value.
     */
    suspend fun loadCaptureDatesForUris(uris: List<String>): Map<Long, Long?> =
        withContext(Dispatchers.IO) {
            val targets = uris.distinct()
                .mapNotNull { raw ->
                    val uri = Uri.parse(raw)
                    if (uri.scheme != "content" || uri.authority != MediaStore.AUTHORITY) return@mapNotNull null
                    val id = runCatching { ContentUris.parseId(uri) }.getOrNull() ?: return@mapNotNull null
                    val collectionUri = uri.path?.substringBeforeLast('/') ?: return@mapNotNull null
                    val collection = uri.buildUpon().path(collectionUri).build().toString()
                    collection to id
                }
            // Ids are grouped by their parent collection, so each collection is queried with IN
            // lists and not with one query per URI.
            val byCollection = targets.groupBy({ it.first }, { it.second })
            buildMap {
                for ((collection, ids) in byCollection) {
                    val uniqueIds = ids.distinct()
                    // Each IN list holds at most 900 bound arguments, which stays below SQLite's
                    // classic limit of 999 host parameters.
                    for (chunk in uniqueIds.chunked(ID_QUERY_CHUNK)) {
                        // Cancellation is checked between chunks, so a cancelled caller stops
                        // before the next query instead of reading every chunk.
                        coroutineContext.ensureActive()
                        try {
                            // Only SecurityException is caught here. Any other provider exception
                            // propagates out of withContext to the caller.
                            context.contentResolver.query(
                                Uri.parse(collection),
                                arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_TAKEN),
                                "${MediaStore.MediaColumns._ID} IN (${chunk.joinToString(",") { "?" }})",
                                chunk.map { it.toString() }.toTypedArray(),
                                null,
                            )?.use { cursor ->
                                val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                                val takenCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
                                while (cursor.moveToNext()) {
                                    put(cursor.getLong(idCol), cursor.getLong(takenCol).takeIf { it > 0L })
                                }
                            }
                        } catch (_: SecurityException) {
                            // No read access to this collection; keep the partial map.
                        }
                    }
                }
            }
        }

    /**
     * Q and later use the external volume URI, and older releases use the legacy constant.
     * Observers and queries both use these two functions, so they always address the same
     * collections.
     */
    fun photoCollectionUri(): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

    fun videoCollectionUri(): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

    /**
     * Each collector registers its own observer and removes it in awaitClose when collection
     * stops. With a null handler, onChange runs on the thread that delivers the notification.
     * trySend never blocks. If the channel buffer is full the signal is dropped, which loses
     * nothing because every signal is the same Unit.
     */
    private fun invalidationsFromContentObserver(): Flow<Unit> = callbackFlow {
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                trySend(Unit)
            }
        }
        // Passing true for notifyForDescendants means changes to single item URIs under the
        // collection also fire the observer.
        context.contentResolver.registerContentObserver(photoCollectionUri(), true, observer)
        context.contentResolver.registerContentObserver(videoCollectionUri(), true, observer)
        awaitClose { context.contentResolver.unregisterContentObserver(observer) }
    }

    /**
     * No initial value is emitted, so collectors see only later changes or manual refreshes and
     * must do their first load themselves.
     */
    fun observeLibraryInvalidations(): Flow<Unit> =
        merge(
            invalidationsFromContentObserver(),
            manualRefreshRequests,
        )

    /**
     * Each change notification triggers a full loadPhotos inside onChange, on the notifying
     * thread. That is a complete unpaged read of both collections.
     */
    private fun photosFromContentObserver(): Flow<List<MediaPhotoItem>> = callbackFlow {
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                trySend(loadPhotos())
            }
        }
        context.contentResolver.registerContentObserver(photoCollectionUri(), true, observer)
        context.contentResolver.registerContentObserver(videoCollectionUri(), true, observer)
        // The first snapshot is loaded after both registrations, so a change made during this
        // first load still triggers a later reload. This call runs synchronously in the coroutine
        // that collects the flow.
        trySend(loadPhotos())
        awaitClose { context.contentResolver.unregisterContentObserver(observer) }
    }.distinctUntilChanged()

    /**
     * Manual refresh requests run loadPhotos in the collector's context. The outer
     * distinctUntilChanged drops an identical list that can arrive once from each source after a
     * single change.
     */
    fun observePhotos(): Flow<List<MediaPhotoItem>> =
        merge(
            photosFromContentObserver(),
            manualRefreshRequests.map { loadPhotos() },
        ).distinctUntilChanged()

    /**
     * Both collections are read with no limit. A failed image query gives an empty list, and a
     * failed video query gives an empty or partial list, so a failure looks like an empty library.
     * When one side is empty the other list is returned as it is and no merge is done.
     */
    fun loadPhotos(): List<MediaPhotoItem> {
        val images = loadImageItems(limit = null, after = null)
        val videos = loadVideoItems(limit = null, after = null)
        if (videos.isEmpty()) return images
        if (images.isEmpty()) return videos
        return TimelineMediaHeadMerge.mergeSorted(images, videos)
    }

    /**
     * Each collection is asked for up to limit rows. Whether the merged list is cut back to limit
     * depends on TimelineMediaHeadMerge.mergeSorted.
     */
    fun loadHeadPhotos(limit: Int = 300): List<MediaPhotoItem> =
        loadPhotosPage(limit, after = null, kind = TimelineMediaQueryKind.All)

    /**
     * Images and videos keep separate keyset cursors because the two collections page
     * independently. Both default to after. kind skips the collection that is not wanted, which
     * then adds an empty list to the merge.
     */
    fun loadPhotosPage(
        limit: Int,
        after: TimelineMediaCursor? = null,
        kind: TimelineMediaQueryKind = TimelineMediaQueryKind.All,
        afterImages: TimelineMediaCursor? = after,
        afterVideos: TimelineMediaCursor? = after,
    ): List<MediaPhotoItem> {
        // A non-positive limit returns at once without querying.
        if (limit <= 0) return emptyList()
        val images = if (kind != TimelineMediaQueryKind.Videos) {
            loadImageItems(limit = limit, after = afterImages)
        } else {
            emptyList()
        }
        val videos = if (kind != TimelineMediaQueryKind.Images) {
            loadVideoItems(limit = limit, after = afterVideos)
        } else {
            emptyList()
        }
        // The branch only chooses the log text. Both cursors null means a head page, and the year
        // histograms summarise the dates that were read.
        if (afterImages == null && afterVideos == null) {
            val firstImageTaken = images.firstOrNull()?.dateTakenMillis
            val firstVideoTaken = videos.firstOrNull()?.dateTakenMillis
            Log.i(
                TAG,
                "head kind=$kind images=${images.size} videos=${videos.size} " +
                    "firstImageTaken=$firstImageTaken firstVideoTaken=$firstVideoTaken " +
                    "imageYears=${yearHistogram(images)} imageAddedYears=${addedYearHistogram(images)} " +
                    "videoYears=${yearHistogram(videos)}",
            )
        } else {
            Log.i(
                TAG,
                "page kind=$kind afterImageAdded=${afterImages?.keysetAddedSeconds()} " +
                    "afterVideoAdded=${afterVideos?.keysetAddedSeconds()} " +
                    "images=${images.size} videos=${videos.size} " +
                    "imageYears=${yearHistogram(images)} imageAddedYears=${addedYearHistogram(images)}",
            )
        }
        // This warning fires only for a head page on which images were requested but none came
        // back, which covers both an empty library and a failed image query.
        if (images.isEmpty() && afterImages == null && kind != TimelineMediaQueryKind.Videos) {
            Log.w(
                TAG,
                "image page empty limit=$limit (videos=${videos.size})",
            )
        }
        // Unlike loadPhotos, the merge runs even when one side is empty.
        return TimelineMediaHeadMerge.mergeSorted(images, videos)
    }

    /**
     * When either count fails, this returns MediaStoreLibraryCount() with its default values.
     */
    fun countAccessibleMedia(): MediaStoreLibraryCount =
        countAccessibleMediaOrNull() ?: MediaStoreLibraryCount()

    /**
     * The result is null if either query fails or returns no cursor. When the image count fails,
     * the video collection is never queried.
     */
    fun countAccessibleMediaOrNull(): MediaStoreLibraryCount? {
        val images = countRowsOrNull(photoCollectionUri()) ?: return null
        val videos = countRowsOrNull(videoCollectionUri()) ?: return null
        return MediaStoreLibraryCount(images, videos)
    }

    /**
     * Failures are only logged, so a partial or empty set looks the same as a small or empty
     * library. An id found in both collections appears once.
     */
    fun loadAllMediaIds(): Set<Long> {
        val ids = HashSet<Long>()
        collectIds(photoCollectionUri(), ids)
        collectIds(videoCollectionUri(), ids)
        return ids
    }

    /** Returns IDs that still exist in MediaStore, or `null` when the query could not run. */
    fun presentMediaIds(mediaIds: Collection<Long>): Set<Long>? {
        // Each chunk is checked against images and then videos, and the first failed query returns
        // null from the whole function. For example, 2000 ids make chunks of 900, 900 and 200,
        // which is up to six queries.
        val ids = mediaIds.distinct()
        if (ids.isEmpty()) return emptySet()
        val present = HashSet<Long>(ids.size)
        ids.chunked(ID_QUERY_CHUNK).forEach { chunk ->
            if (!collectPresentIds(photoCollectionUri(), chunk, present)) return null
            if (!collectPresentIds(videoCollectionUri(), chunk, present)) return null
        }
        return present
    }

    /**
     * Images are tried first, and videos only when no image row matches. Passing idEquals also
     * requests the location columns, so only this path can fill latitude and longitude.
     */
    fun loadPhotoById(mediaId: Long): MediaPhotoItem? =
        loadImageItems(limit = 1, after = null, idEquals = mediaId).firstOrNull()
            ?: loadVideoItems(limit = 1, after = null, idEquals = mediaId).firstOrNull()

    /**
     * includeMotionPhotoColumn is always false here, so isLivePhoto depends only on
     * MotionPhotoHints.fromDisplayName. A failed query (null) becomes an empty list.
     */
    private fun loadImageItems(
        limit: Int?,
        after: TimelineMediaCursor?,
        idEquals: Long? = null,
    ): List<MediaPhotoItem> =
        queryImageItems(includeMotionPhotoColumn = false, limit, after, idEquals)
            ?: emptyList()

    /** @return null when the MediaStore query failed (not when the library is empty). */
    private fun queryImageItems(
        includeMotionPhotoColumn: Boolean,
        limit: Int?,
        after: TimelineMediaCursor?,
        idEquals: Long?,
    ): List<MediaPhotoItem>? {
        // The projection depends on the platform level and on the call. RELATIVE_PATH needs Q,
        // is_motion_photo needs R and the flag, and the coordinate columns are added only for
        // single-id lookups.
        val collection = photoCollectionUri()
        val projection = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DATE_TAKEN)
            add(MediaStore.MediaColumns.DATE_ADDED)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.WIDTH)
            add(MediaStore.MediaColumns.HEIGHT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.MediaColumns.RELATIVE_PATH)
            }
            if (includeMotionPhotoColumn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                add("is_motion_photo")
            }
            if (idEquals != null) {
                add(LATITUDE_COLUMN)
                add(LONGITUDE_COLUMN)
            }
        }.toTypedArray()

        val photos = ArrayList<MediaPhotoItem>()
        try {
            // A null cursor means every query attempt failed, so null is returned here, which is
            // different from an empty library.
            val cursor = queryMediaStore(
                collection = collection,
                projection = projection,
                dateTakenColumn = MediaStore.MediaColumns.DATE_TAKEN,
                limit = limit,
                after = after,
                idEquals = idEquals,
            ) ?: return null

            // use closes the cursor on every exit, including the early return when _ID is missing.
            cursor.use {
                val idCol = it.indexOf(MediaStore.MediaColumns._ID)
                val dateTakenCol = it.indexOf(MediaStore.MediaColumns.DATE_TAKEN)
                val dateAddedCol = it.indexOf(MediaStore.MediaColumns.DATE_ADDED)
                val nameCol = it.indexOf(MediaStore.MediaColumns.DISPLAY_NAME)
                val widthCol = it.indexOf(MediaStore.MediaColumns.WIDTH)
                val heightCol = it.indexOf(MediaStore.MediaColumns.HEIGHT)
                val relativePathCol =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        it.indexOf(MediaStore.MediaColumns.RELATIVE_PATH)
                    } else {
                        -1
                    }
                val motionCol =
                    if (
                        includeMotionPhotoColumn &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ) {
                        it.indexOf("is_motion_photo")
                    } else {
                        -1
                    }
                // queryMediaStore can drop _ID if the provider reports it as invalid. Without ids
                // no URI can be built, so the result is an empty list rather than null.
                if (idCol < 0) return emptyList()

                // No SQL LIMIT is sent, so the limit is enforced here. moveToNext is evaluated
                // before the size check, so once the limit is reached one more row is stepped over
                // without being read.
                while (it.moveToNext() && (limit == null || photos.size < limit)) {
                    val id = it.getLong(idCol)
                    val contentUri = ContentUris.withAppendedId(collection, id)
                    val dateTaken = it.longOrZero(dateTakenCol)
                    val dateAddedSeconds = it.longOrZero(dateAddedCol)
                    val displayName = nameCol.takeIf { col -> col >= 0 }?.let { col -> it.getString(col) }
                    val (latitude, longitude) = it.readCoordinates()
                    // Missing width or height columns read as 0, and negative values are raised to
                    // 0. A row is marked live when the motion column is non-zero or when the
                    // display name hint matches.
                    photos.add(
                        MediaPhotoItem(
                            id = id,
                            uri = contentUri.toString(),
                            dateTakenMillis = CaptureDateResolver.timelineSortMillis(dateTaken, dateAddedSeconds),
                            displayName = displayName,
                            width = it.intOrZero(widthCol).coerceAtLeast(0),
                            height = it.intOrZero(heightCol).coerceAtLeast(0),
                            relativePath = relativePathCol.takeIf { col -> col >= 0 }?.let { col -> it.getString(col) },
                            isVideo = false,
                            isLivePhoto =
                                (motionCol >= 0 && it.getInt(motionCol) != 0) ||
                                    MotionPhotoHints.fromDisplayName(displayName),
                            dateAddedEpochSeconds = CaptureDateResolver.addedEpochSeconds(dateAddedSeconds),
                            latitude = latitude,
                            longitude = longitude,
                        ),
                    )
                }
            }
        } catch (error: Throwable) {
            // Any Throwable, including one raised while reading rows, discards the rows collected
            // so far and returns null.
            Log.w(TAG, "loadImageItems failed includeMotion=$includeMotionPhotoColumn", error)
            return null
        }
        return photos
    }

    /**
     * Unlike images, this never returns null. A failed query gives an empty list, and a failure
     * part way through keeps the rows already read.
     */
    private fun loadVideoItems(
        limit: Int?,
        after: TimelineMediaCursor?,
        idEquals: Long? = null,
    ): List<MediaPhotoItem> {
        val collection = videoCollectionUri()
        // Columns the provider rejects are dropped by queryMediaStore and the query retried.
        val projection = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DATE_TAKEN)
            add(MediaStore.MediaColumns.DATE_ADDED)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.WIDTH)
            add(MediaStore.MediaColumns.HEIGHT)
            add(MediaStore.MediaColumns.DURATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.MediaColumns.RELATIVE_PATH)
            }
            if (idEquals != null) {
                add(LATITUDE_COLUMN)
                add(LONGITUDE_COLUMN)
            }
        }.toTypedArray()

        val videos = ArrayList<MediaPhotoItem>()
        try {
            val cursor = queryMediaStore(
                collection = collection,
                projection = projection,
                dateTakenColumn = MediaStore.MediaColumns.DATE_TAKEN,
                limit = limit,
                after = after,
                idEquals = idEquals,
            ) ?: return videos

            cursor.use {
                val idCol = it.indexOf(MediaStore.MediaColumns._ID)
                val dateTakenCol = it.indexOf(MediaStore.MediaColumns.DATE_TAKEN)
                val dateAddedCol = it.indexOf(MediaStore.MediaColumns.DATE_ADDED)
                val nameCol = it.indexOf(MediaStore.MediaColumns.DISPLAY_NAME)
                val widthCol = it.indexOf(MediaStore.MediaColumns.WIDTH)
                val heightCol = it.indexOf(MediaStore.MediaColumns.HEIGHT)
                val durationCol = it.indexOf(MediaStore.MediaColumns.DURATION)
                val relativePathCol =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        it.indexOf(MediaStore.MediaColumns.RELATIVE_PATH)
                    } else {
                        -1
                    }
                // queryMediaStore may have dropped _ID as an invalid column, and without it no row
                // can be read.
                if (idCol < 0) return videos

                // The limit is enforced while reading, because queryMediaStore sends no LIMIT.
                while (it.moveToNext() && (limit == null || videos.size < limit)) {
                    val id = it.getLong(idCol)
                    val contentUri = ContentUris.withAppendedId(collection, id)
                    val dateTaken = it.longOrZero(dateTakenCol)
                    val dateAddedSeconds = it.longOrZero(dateAddedCol)
                    val (latitude, longitude) = it.readCoordinates()
                    videos.add(
                        MediaPhotoItem(
                            id = id,
                            uri = contentUri.toString(),
                            dateTakenMillis = CaptureDateResolver.timelineSortMillis(dateTaken, dateAddedSeconds),
                            displayName = nameCol.takeIf { col -> col >= 0 }?.let { col -> it.getString(col) },
                            width = it.intOrZero(widthCol).coerceAtLeast(0),
                            height = it.intOrZero(heightCol).coerceAtLeast(0),
                            relativePath = relativePathCol.takeIf { col -> col >= 0 }?.let { col -> it.getString(col) },
                            isVideo = true,
                            durationMs = it.longOrZero(durationCol).coerceAtLeast(0L),
                            dateAddedEpochSeconds = CaptureDateResolver.addedEpochSeconds(dateAddedSeconds),
                            latitude = latitude,
                            longitude = longitude,
                        ),
                    )
                }
            }
        } catch (error: Throwable) {
            // Permission or provider failure; return whatever was collected so far.
            Log.w(TAG, "loadVideoItems failed (permission or provider)", error)
        }
        return videos
    }

    /**
     * Tries DATE_ADDED DESC (ties by _ID DESC) first and DATE_TAKEN DESC only if every attempt
     * under the first order fails. No LIMIT is sent, so callers stop reading at their own limit.
     * Returns null only after both orders fail.
     */
    private fun queryMediaStore(
        collection: Uri,
        projection: Array<String>,
        dateTakenColumn: String,
        limit: Int?,
        after: TimelineMediaCursor?,
        idEquals: Long?,
    ): android.database.Cursor? {
        // The second order is used only after every attempt under the first one has failed.
        val sortOrders = listOf(
            "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.MediaColumns._ID} DESC",
            "$dateTakenColumn DESC",
        )
        val resolver = context.contentResolver
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        // idEquals takes precedence, so a single-id lookup ignores any paging cursor.
        when {
            idEquals != null -> {
                selection = "${MediaStore.MediaColumns._ID} = ?"
                selectionArgs = arrayOf(idEquals.toString())
            }

            after != null -> {
                // This keyset condition continues right after the cursor row in DATE_ADDED DESC,
                // _ID DESC order. For a cursor at added=1000 and id=55, the row (1000, 54) passes,
                // (999, 99) passes, and (1000, 55) and (1001, 10) are excluded.
                selection = "${MediaStore.MediaColumns.DATE_ADDED} < ? OR " +
                    "(${MediaStore.MediaColumns.DATE_ADDED} = ? AND ${MediaStore.MediaColumns._ID} < ?)"
                val addedSeconds = after.keysetAddedSeconds().toString()
                selectionArgs = arrayOf(addedSeconds, addedSeconds, after.mediaId.toString())
            }
        }

        // Dropped columns stay dropped for the remaining sort orders.
        var columns = projection.toList()
        // A successful query returns its cursor at once. A null cursor without an exception gives
        // no column name, so the loop breaks to the next sort order. Each dropped column shrinks
        // the list, so the inner loop ends. For example, if the provider rejects duration, the
        // same order is retried with one column fewer.
        for (sortOrder in sortOrders) {
            while (columns.isNotEmpty()) {
                val result = runCatching {
                    resolver.query(collection, columns.toTypedArray(), selection, selectionArgs, sortOrder)
                }
                result.getOrNull()?.let { return it }
                val error = result.exceptionOrNull()
                // Only a thrown error can name a column. A null cursor leaves both error and
                // unknownColumn null.
                val unknownColumn = error?.let(::invalidColumnName)
                if (error != null) {
                    when {
                        unknownColumn != null ->
                            Log.w(TAG, "dropping invalid column $unknownColumn")

                        else ->
                            Log.w(TAG, "query failed sort=$sortOrder", error)
                    }
                }
                // The named column must still be in the list. Otherwise retrying would repeat the
                // same query, so the loop breaks instead.
                if (unknownColumn != null && unknownColumn in columns) {
                    columns = columns.filterNot { it == unknownColumn }
                    continue
                }
                break
            }
        }
        // Both sort orders failed, or the columns ran out.
        return null
    }

    /**
     * The cause chain is walked, and the first message containing "Invalid column" in any case is
     * used. The text after it is trimmed and cut at the first space or comma, so "Invalid column
     * latitude" gives latitude. substringAfter is case-sensitive, so a message that matches only
     * in another case gives "" and then null.
     */
    private fun invalidColumnName(error: Throwable): String? {
        val message = generateSequence(error) { it.cause }
            .mapNotNull { it.message }
            .firstOrNull { it.contains("Invalid column", ignoreCase = true) }
            ?: return null
        return message.substringAfter("Invalid column", "")
            .trim()
            .substringBefore(' ')
            .substringBefore(',')
            .takeIf { it.isNotBlank() }
    }

    /**
     * getColumnIndex returns -1 for a column that is absent, and the helpers below treat any
     * negative index as missing.
     */
    private fun android.database.Cursor.indexOf(column: String): Int = getColumnIndex(column)

    /**
     * A missing column reads as 0, so missing dates and sizes become zero.
     */
    private fun android.database.Cursor.longOrZero(columnIndex: Int): Long =
        if (columnIndex >= 0) getLong(columnIndex) else 0L

    private fun android.database.Cursor.intOrZero(columnIndex: Int): Int =
        if (columnIndex >= 0) getInt(columnIndex) else 0

    /**
     * Both a missing column and a SQL NULL give null.
     */
    private fun android.database.Cursor.doubleOrNull(columnIndex: Int): Double? =
        if (columnIndex < 0 || isNull(columnIndex)) null else getDouble(columnIndex)

    /**
     * A location is kept only when both values are present and not both 0.0. For example, (0.0,
     * 0.0) gives no location, but (0.0, 12.5) is kept. The columns are in the projection only for
     * single-id lookups, so paged rows always get (null, null).
     */
    private fun android.database.Cursor.readCoordinates(): Pair<Double?, Double?> {
        val latRaw = doubleOrNull(indexOf(LATITUDE_COLUMN))
        val lngRaw = doubleOrNull(indexOf(LONGITUDE_COLUMN))
        if (latRaw == null || lngRaw == null) return null to null
        if (latRaw == 0.0 && lngRaw == 0.0) return null to null
        return latRaw to lngRaw
    }

    /**
     * The year follows the default time zone. Non-positive input gives 0, which appears as its own
     * histogram bucket.
     */
    private fun yearOfMillis(millis: Long): Int {
        if (millis <= 0) return 0
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        return calendar.get(Calendar.YEAR)
    }

    /**
     * Seconds are converted to milliseconds through CaptureDateResolver before the year is taken.
     */
    private fun yearOfAdded(seconds: Long): Int {
        if (seconds <= 0) return 0
        return yearOfMillis(CaptureDateResolver.addedEpochMillis(seconds))
    }

    /**
     * The output is a sorted map string of year to item count, with 0 counting items that have no
     * positive date. It is used only in log lines.
     */
    private fun yearHistogram(items: List<MediaPhotoItem>): String =
        items.groupingBy { yearOfMillis(it.dateTakenMillis) }
            .eachCount()
            .toSortedMap()
            .toString()

    private fun addedYearHistogram(items: List<MediaPhotoItem>): String =
        items.groupingBy { yearOfAdded(it.dateAddedEpochSeconds) }
            .eachCount()
            .toSortedMap()
            .toString()

    /**
     * Only _ID is requested, and the cursor row count is the result. A thrown error or a null
     * cursor gives null.
     */
    private fun countRowsOrNull(collection: Uri): Int? {
        return try {
            context.contentResolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID),
                null,
                null,
                null,
            )?.use { cursor -> cursor.count }
        } catch (error: Throwable) {
            Log.w(TAG, "countRows failed", error)
            null
        }
    }

    /**
     * A failure is only logged. Ids added before the failure stay in the set.
     */
    private fun collectIds(collection: Uri, into: MutableSet<Long>) {
        runCatching {
            context.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
                ?.use { cursor ->
                    val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    while (cursor.moveToNext()) {
                        into.add(cursor.getLong(idCol))
                    }
                }
        }.onFailure { error ->
            Log.w(TAG, "collectIds failed", error)
        }
    }

    /**
     * An empty list returns true without querying. The result is true only when a cursor was
     * obtained and read, and false for a null cursor or an exception.
     */
    private fun collectPresentIds(collection: Uri, ids: List<Long>, into: MutableSet<Long>): Boolean {
        if (ids.isEmpty()) return true
        val placeholders = ids.joinToString(",") { "?" }
        return try {
            context.contentResolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns._ID} IN ($placeholders)",
                ids.map { it.toString() }.toTypedArray(),
                null,
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                while (cursor.moveToNext()) {
                    into.add(cursor.getLong(idCol))
                }
                true
            } ?: false
        } catch (error: Throwable) {
            Log.w(TAG, "present ids query failed", error)
            false
        }
    }

    /**
     * ID_QUERY_CHUNK bounds the IN lists in loadCaptureDatesForUris and presentMediaIds. The
     * latitude and longitude names are requested only for single-id lookups and are read back by
     * readCoordinates.
     */
    private companion object {
        const val TAG = "MediaStoreRepository"
        const val LATITUDE_COLUMN = "latitude"
        const val LONGITUDE_COLUMN = "longitude"
        const val ID_QUERY_CHUNK = 900
    }
}
