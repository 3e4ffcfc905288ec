package com.sysatra.app.indexing

import android.content.Context
import android.net.Uri
import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetGpsSlot
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.MediaStoreOriginalUri
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.timeline.GpsCoordinates
import com.sysatra.feature.timeline.PhotoGpsExtractor
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

@Singleton
class LibraryIndexService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
    private val gpsExtractor: PhotoGpsExtractor,
    private val placeCoverageStore: PlaceCoverageStore,
) {
    // Confirms GPS metadata for every library item, stills first and videos after,
    // writing results in batches and reporting progress to the coverage store.
    private suspend fun runPlaceMetadataPass(photos: List<MediaPhotoItem>) {
        if (photos.isEmpty()) return
        // A null turn returns before the try block, so endPlaceMetadataPass only runs for a turn
        // that was actually granted.
        val metadataRunId = awaitPlaceMetadataTurn() ?: return
        val totalStart = System.currentTimeMillis()
        try {
        val metadataConfirmed = database.localAssetDao().countPlaceMetadataConfirmed()
        // This early return still goes through the finally block, so the pass is marked idle and
        // ended.
        if (metadataConfirmed >= photos.size) {
            Log.i("LibraryIndexService", "place metadata pass already confirmed photos=${photos.size}")
            return
        }
        placeCoverageStore.markMetadataStarted(photos.size)
        val slots = HashMap<Long, LocalAssetGpsSlot>(photos.size)
        // Ids are deduplicated and looked up at most 400 at a time. For example, 1,000 ids take
        // three calls of 400, 400 and 200.
        photos.map { it.id }.distinct().chunked(400).forEach { chunk ->
            database.localAssetDao().getGpsSlots(chunk).forEach { slot ->
                slots[slot.mediaId] = slot
            }
        }
        val filesById = MediaStoreOriginalUri.imageFilesById(context.contentResolver)
        val stills = photos.filter { !it.isVideo() }
        val videos = photos.filter { it.isVideo() }
        var processed = 0
        var missingGps = 0
        var flushed = 0
        val batch = ArrayList<Triple<MediaPhotoItem, Double?, Double?>>(50)

        fun logMetadataProgress(message: String) {
            Log.i(
                "LibraryIndexService",
                "place metadata pass $message processed=$processed/${photos.size} noGps=$missingGps " +
                    "elapsedMs=${System.currentTimeMillis() - totalStart}",
            )
        }

        // Queues one confirmed item; known coordinates are kept when nothing new was read.
        suspend fun confirmOne(photo: MediaPhotoItem, coordinates: GpsCoordinates?) {
            val slot = slots[photo.id]
            // Latitude and longitude each fall back to the stored value on their own, so a null
            // read keeps what the slot already had.
            val latitude = coordinates?.latitude ?: slot?.latitude
            val longitude = coordinates?.longitude ?: slot?.longitude
            batch.add(Triple(photo, latitude, longitude))
            processed++
            if (!WishlistGpsStub.alreadyHasGps(latitude, longitude)) missingGps++
        }

        suspend fun flushBatch() {
            if (batch.isNotEmpty()) {
                // The updates are written from a snapshot, and the shared batch is emptied first
                // so later items start a fresh batch.
                val pending = batch.toList()
                batch.clear()
                for ((photo, latitude, longitude) in pending) {
                    database.localAssetDao().updatePlaceMetadata(
                        mediaId = photo.id,
                        fingerprint = WishlistGpsStub.fingerprintFor(photo, latitude, longitude),
                        latitude = latitude,
                        longitude = longitude,
                    )
                }
                flushed += pending.size
            }
            // Progress is reported even when nothing was queued, such as a stretch of skipped
            // items.
            placeCoverageStore.updateMetadataProgress(processed, photos.size, missingGps)
            logMetadataProgress("flushed=$flushed")
        }

        Log.i("LibraryIndexService", "place metadata pass begin total=${photos.size} stills=${stills.size} videos=${videos.size}")

        for ((index, photo) in stills.withIndex()) {
            val slot = slots[photo.id]
            val fingerprint = WishlistGpsStub.fingerprintFor(photo, slot?.latitude, slot?.longitude)
            if (WishlistGpsStub.needsConfirm(slot, fingerprint)) {
                val coordinates = if (WishlistGpsStub.shouldReadGps(false, slot?.latitude, slot?.longitude)) {
                    // Prefer the original file on disk; fall back to the content uri.
                    val file = filesById[photo.id]
                    if (file != null) {
                        gpsExtractor.extractHeaderGps(file)
                    } else {
                        gpsExtractor.extractLibraryGps(Uri.parse(photo.uri), false)
                    }
                } else {
                    null
                }
                confirmOne(photo, coordinates)
            } else {
                // Skipped items still count, so processed can reach photos.size.
                processed++
                if (!WishlistGpsStub.alreadyHasGps(slot?.latitude, slot?.longitude)) {
                    missingGps++
                }
            }
            // Stills flush every 50 items and at the last one. For example, 120 stills flush after
            // 50, 100 and 120.
            if ((index + 1) % 50 == 0 || index == stills.lastIndex) {
                flushBatch()
                awaitWhileMetadataGated()
            }
        }
        if (videos.isNotEmpty()) {
            // At most two video reads run at once.
            val videoGate = Semaphore(2)
            videos.chunked(50).forEach { chunk ->
                coroutineScope {
                    for (video in chunk) {
                        launch {
                            videoGate.withPermit {
                                val slot = slots[video.id]
                                val fingerprint = WishlistGpsStub.fingerprintFor(video, slot?.latitude, slot?.longitude)
                                if (WishlistGpsStub.needsConfirm(slot, fingerprint)) {
                                    val coordinates = if (WishlistGpsStub.shouldReadGps(true, slot?.latitude, slot?.longitude)) {
                                        gpsExtractor.extractLibraryGps(Uri.parse(video.uri), true)
                                    } else {
                                        null
                                    }
                                    confirmOne(video, coordinates)
                                } else {
                                    processed++
                                    if (!WishlistGpsStub.alreadyHasGps(slot?.latitude, slot?.longitude)) {
                                        missingGps++
                                    }
                                }
                            }
                        }
                    }
                }
                flushBatch()
                awaitWhileMetadataGated()
            }
        }
        // The batch is normally already empty here. This call still pushes a final progress
        // update.
        flushBatch()
        // Only the current run reports, so a superseded run does not overwrite newer progress.
        if (IndexRunGate.isPlaceMetadataGenerationCurrent(metadataRunId)) {
            placeCoverageStore.updateMetadataProgress(processed, photos.size, missingGps)
            logMetadataProgress("finished videos=${videos.size}")
        }
        } finally {
            // Idle is set only for the current run, so a newer run's state stays in place. The
            // pass is always ended.
            if (IndexRunGate.isPlaceMetadataGenerationCurrent(metadataRunId)) {
                placeCoverageStore.markMetadataIdle()
            }
            IndexRunGate.endPlaceMetadataPass(metadataRunId)
        }
    }
}
