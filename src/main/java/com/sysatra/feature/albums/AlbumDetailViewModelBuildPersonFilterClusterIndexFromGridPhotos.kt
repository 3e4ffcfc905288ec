/*
 * Builds the person-filter cluster index for an album's grid photos, reusing a cached index when a
 * stamp lookup hits. It checks the cache with the current detail photos first. Family or friends
 * albums with no tag evidence get a second check after lastDetailPhotos is refreshed. Only on a
 * miss are projections loaded and the enriched photos passed to
 * buildPersonFilterClusterIndexInternal.
 */
package com.sysatra.feature.albums

internal suspend fun AlbumDetailViewModel.buildPersonFilterClusterIndexFromGridPhotos(
    photos: List<AlbumDetailPhotoItem>,
    albumFamilyId: String,
    usesServerPresentationMetadata: Boolean,
) {
    var merged = AlbumDetailPersonFilterComputer.mergePersonFilterPhotos(photos, lastDetailPhotos)
    val album = _uiState.value.album
    val fpOrder = photos.map { it.fingerprintId }

    // A null stamp skips the lookup; a cache hit applies the cached index and returns without
    // computing anything.
    val preloadStamp = loadPersonFilterStamp(album, fpOrder, lastDetailPhotos)
    if (preloadStamp != null) {
        personFilterIndexStore.lookup(albumId, preloadStamp)?.let { cached ->
            applyPersonFilterCache(cached, album?.familyId ?: albumFamilyId)
            return
        }
    }

    if (album != null &&
        !AlbumDetailPersonFilterComputer.hasPersonFilterTagEvidence(merged) &&
        (album.visibility == "family" ||
            album.visibility == "friends")
    ) {
        // A null refresh leaves lastDetailPhotos and merged unchanged, so the stamp below matches
        // the first one.
        refreshLastDetailPhotosForPersonFilter(album)?.let { refreshed ->
            lastDetailPhotos = refreshed
            merged = AlbumDetailPersonFilterComputer.mergePersonFilterPhotos(photos, refreshed)
        }
        val refreshedStamp = loadPersonFilterStamp(album, fpOrder, lastDetailPhotos)
        if (refreshedStamp != null) {
            personFilterIndexStore.lookup(albumId, refreshedStamp)?.let { cached ->
                applyPersonFilterCache(cached, album.familyId ?: albumFamilyId)
                return
            }
        }
    }

    // The stamp is recomputed because the refresh may have replaced lastDetailPhotos, and it may
    // still be null.
    val computeStamp = loadPersonFilterStamp(album, fpOrder, lastDetailPhotos)
    // The round is begun only after every cache lookup has missed.
    val round = personFilterIndexStore.beginRound(albumId)
    val streamAlbum = database.localAssetDao()
    val streamLocalIds = merged.mapNotNull { it.localAssetId }
    val streamFingerprints = merged.map { it.fingerprintId }
    val streamProjectionMaps = streamAlbum.loadAlbumDetailProjections(streamLocalIds, streamFingerprints)
    // Photos without a local asset id fall back to the media id of their resolved projection.
    val mergedEnriched = merged.map { dto ->
        val resolved = dto.localAssetId ?: streamProjectionMaps
            .resolve(dto.localAssetId, dto.fingerprintId)
            ?.mediaId
            ?.toString()
        dto.copy(localAssetId = resolved)
    }

    buildPersonFilterClusterIndexInternal(
        mergedEnriched,
        streamProjectionMaps,
        albumFamilyId,
        usesServerPresentationMetadata,
        computeStamp,
        round,
    )
}
