package com.sysatra.feature.shared

import com.sysatra.core.datastore.UnconfirmedAssetsNeedIndexingEventBus
import com.sysatra.core.model.AddAlbumPhotosRequest
import com.sysatra.core.model.AddAlbumPhotosResponse
import com.sysatra.core.model.reconciledAlreadyInAlbumCount
import com.sysatra.core.network.SysaTraRepository
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
    private val repository: SysaTraRepository,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val unconfirmedEventBus: UnconfirmedAssetsNeedIndexingEventBus,
    private val personTagPublisher: Lazy<PersonTagPublisher>
) {

    private companion object {
        val TERMINAL_ACCESS_CODES: Set<Int> = emptySet()
    }

    private suspend fun registerOnServer(
        albumId: String,
        fingerprintIds: List<String>,
        viaAlbumContribute: Boolean,
        imageNotReady: Int = 0,
        localIds: List<String> = emptyList(),
        familyId: String? = null,
    ): FlushAddResult {
        /* Best-effort: enrich the add payload with burst and presentation groups
         * when local ids line up with the fingerprint ids; the add proceeds
         * without them on failure. */
        val burstPayload: AlbumAddBurstPayload? =
            if (localIds.size == fingerprintIds.size && localIds.isNotEmpty()) {
                runCatching { fingerprintSync.enrichAlbumAdd(localIds, fingerprintIds) }
                    .getOrNull()
            } else null
        /* Best-effort: attach person tags for these adds when a family id is
         * given; null on failure. */
        val personTags: List<com.sysatra.core.model.PersonTagRange>? =
            if (localIds.size == fingerprintIds.size && localIds.isNotEmpty() &&
                !familyId.isNullOrBlank()
            ) {
                runCatching {
                    // get() builds the publisher only when a family id is present.
                    personTagPublisher.get().tagsForAlbumAdd(
                        albumId, familyId, localIds, fingerprintIds,
                    )
                }.getOrNull()
            } else null
        val request = AddAlbumPhotosRequest(
            fingerprintIds = fingerprintIds,
            presentationGroups = burstPayload?.presentationGroups?.takeIf { it.isNotEmpty() },
            burstGroupKeys = burstPayload?.burstGroupKeys?.takeIf { it.any(String::isNotEmpty) },
            personTags = personTags,
        )
        // Body-carrying endpoints are used only when some enrichment survived; otherwise the plain
        // fingerprint-id calls are made, so a failed enrichment still adds the photos.
        val addResponse: AddAlbumPhotosResponse = if (
            request.presentationGroups != null ||
            request.burstGroupKeys != null ||
            request.personTags != null
        ) {
            if (viaAlbumContribute) repository.contributeAlbumPhotos(albumId, request)
            else repository.addAlbumPhotos(albumId, request)
        } else {
            if (!viaAlbumContribute) repository.addPhotosToAlbumResult(albumId, fingerprintIds)
            else repository.contributePhotosToAlbumResult(albumId, fingerprintIds)
        }
        val unreadyVids = addResponse.unreadyVideoFingerprintIds.toSet()
        // Unready videos are mapped back to local ids by position, which holds only when both
        // lists have equal length; otherwise no local ids are reported.
        val unready = if (localIds.size == fingerprintIds.size && localIds.isNotEmpty()) {
            fingerprintIds.zip(localIds).mapNotNull { (fp, lid) ->
                if (fp in unreadyVids) lid else null
            }.toSet()
        } else {
            emptySet()
        }
        // The unready video count goes into the already-in-album reconciliation, and those videos
        // are returned as local ids instead of as a count.
        return FlushAddResult(
            added = addResponse.added,
            alreadyInAlbum = reconciledAlreadyInAlbumCount(
                requestedFingerprintCount = fingerprintIds.size,
                added = addResponse.added,
                alreadyInAlbumFromServer = addResponse.alreadyInAlbum,
                videoContentNotReady = unreadyVids.size,
            ),
            videoContentNotReady = 0,
            imageContentNotReady = imageNotReady,
            alreadyInAlbumItems = addResponse.alreadyInAlbumItems,
            unreadyVideoLocalIds = unready,
        )
    }

    /**
     * Returns (confirmed, unconfirmed) local ids, deduplicated and in first-seen order.
     */
    private suspend fun partitionConfirmedLocalIds(localAssetIds: List<String>): Pair<List<String>, List<String>> {
        val ids = localAssetIds.distinct()
        if (ids.isEmpty()) return emptyList<String>() to emptyList()
        // Sync runs before the lookup so that the map reflects the current fingerprints.
        fingerprintSync.syncLocalIds(ids)
        val fpMap = fingerprintSync.fingerprintIdsForLocalIds(ids)
        val confirmed = ArrayList<String>()
        val unconfirmed = ArrayList<String>()
        for (lid in ids) {
            val fp = fpMap[lid]
            // A missing or blank fingerprint counts as unconfirmed.
            if (!fp.isNullOrBlank()) confirmed += lid else unconfirmed += lid
        }
        return confirmed to unconfirmed
    }

    private fun emitUnconfirmedNeedIndexing(
        albumId: String,
        localAssetIds: List<String>,
        rememberForManualEnroll: Boolean = false,
    ) {
        if (localAssetIds.isEmpty()) return
        // Ids that do not parse as Long are dropped without notice.
        val mediaIds = localAssetIds.mapNotNull { it.toLongOrNull() }
        unconfirmedEventBus.tryEmit(mediaIds, albumId, rememberForManualEnroll)
    }

}
