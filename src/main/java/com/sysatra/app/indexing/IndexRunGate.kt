/*
 * Holds indexing state that is shared by the whole process and read across threads. Place-metadata
 * passes are tracked by a generation number under a lock, so a newer pass supersedes an older one
 * and only the latest pass can clear the active flag. tryClaimMediaId succeeds only for an id that
 * is not already held; the id stays held until releaseMediaId removes it.
 */
package com.sysatra.app.indexing

import com.sysatra.feature.common.LibraryIndexScanRuntime

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Process-wide flags coordinating content indexing and place-metadata passes. */
object IndexRunGate {
    @Volatile
    var contentIndexActive: Boolean = false

    @Volatile
    var placeMetadataActive: Boolean = false

    private val placeMetadataGeneration = AtomicLong(0)
    private val metadataLock = Any()
    private val inFlightMediaIds = ConcurrentHashMap.newKeySet<Long>()

    fun beginPlaceMetadataPass(): Long = synchronized(metadataLock) {
        // Always starts a pass: advancing the generation invalidates any older pass.
        placeMetadataActive = true
        placeMetadataGeneration.incrementAndGet()
    }

    /**
     * Returns null without changing state while a pass is active, unlike beginPlaceMetadataPass.
     */
    fun tryBeginPlaceMetadataPass(): Long? = synchronized(metadataLock) {
        if (placeMetadataActive) null else {
            placeMetadataActive = true
            placeMetadataGeneration.incrementAndGet()
        }
    }

    fun endPlaceMetadataPass(generation: Long) {
        synchronized(metadataLock) {
            // A stale generation is ignored: if pass 1 ends after beginPlaceMetadataPass has
            // returned 2, the flag stays true.
            if (placeMetadataGeneration.get() == generation) {
                placeMetadataActive = false
            }
        }
    }

    /**
     * Read without the lock, so a running pass can check whether a newer generation has superseded
     * it.
     */
    fun isPlaceMetadataGenerationCurrent(generation: Long): Boolean =
        placeMetadataGeneration.get() == generation

    /** Non-blocking per-photo claim. */
    fun tryClaimMediaId(mediaId: Long): Boolean = inFlightMediaIds.add(mediaId)

    fun releaseMediaId(mediaId: Long) {
        inFlightMediaIds.remove(mediaId)
    }

    fun isMediaIdInFlight(mediaId: Long): Boolean = mediaId in inFlightMediaIds

    fun permitsPreferenceDrivenEnhancement(): Boolean =
        LibraryIndexScanRuntime.permitsEnhancementModels()

    fun resetForTests() {
        contentIndexActive = false
        placeMetadataActive = false
        placeMetadataGeneration.set(0)
        inFlightMediaIds.clear()
        LibraryIndexScanRuntime.resetForTests()
    }
}
