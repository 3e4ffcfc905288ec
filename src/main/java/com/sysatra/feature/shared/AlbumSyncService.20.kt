package com.sysatra.feature.shared

import com.sysatra.core.model.AlreadyInAlbumItem
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One instance is shared through injection, so keep per-call state out of fields; only syncEngine
 * is held. Flush results count not-ready and unconfirmed items and track leftover videos by local
 * ID, while AddResult carries cloud IDs; list fields default to empty when unused.
 */
@Singleton
class AlbumSyncService @Inject constructor(
    private val syncEngine: SyncEngine,
) {

    /**
     * Result of adding photos to an album via [SyncEngine.batchAddToAlbum] and reconciling.
     */
    data class AddResult(
        val added: Int,
        val alreadyInAlbum: Int,
        val failed: Int,
        /** Cloud file IDs skipped because Google Photos reported "item can't be found" (not ready yet). */
        val imageNotReadyIds: List<String> = emptyList(),
        /** Cloud file IDs where batchAddToAlbum succeeded but reconciliation did not confirm membership. */
        val unconfirmedIds: List<String> = emptyList(),
        /** Photos confirmed by API as already present in the album. Carries old local paths. */
        val alreadyInAlbumItems: List<AlreadyInAlbumItem> = emptyList(),
        /** VIDEO cloud IDs that remain in the local accumulator for retry (not-ready / unconfirmed). */
        val unreadyVideoIds: List<String> = emptyList(),
    )

    /** Counts and leftover items produced when a batch is flushed into an album. */
    private data class FlushAddResult(
        val added: Int,
        val alreadyInAlbum: Int,
        val syncFailed: Int,
        val imageNotReady: Int = 0,
        val unconfirmed: Int = 0,
        val alreadyInAlbumItems: List<AlreadyInAlbumItem> = emptyList(),
        /** Local IDs of videos that remain for retry. */
        val unreadyVideoLocalIds: Set<String> = emptySet(),
    )

}
