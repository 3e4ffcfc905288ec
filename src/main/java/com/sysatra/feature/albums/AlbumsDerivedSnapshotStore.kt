package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

fun albumsDerivedCacheKey(albums: List<AlbumDto>): String {
    // Key changes if any album's id, updatedAt or photoCount changes, or the list order does; e.g.
    // "a:5:3|b:7:0".
    return albums.joinToString("|") { "${it.id}:${it.updatedAt}:${it.photoCount}" }
}

/**
 * Resolves which album ids are affected by index batch [mediaIdStrings].
 */
fun albumIdsAffectedByMediaIds(
    mediaIdStrings: Set<String>,
    memberLocalIdsByAlbumId: Map<String, List<String>>,
): Set<String> {
    if (mediaIdStrings.isEmpty() || memberLocalIdsByAlbumId.isEmpty()) return emptySet()
    val affected = mutableSetOf<String>()
    for ((albumId, members) in memberLocalIdsByAlbumId) {
        if (members.isEmpty()) continue
        // A set, so an album matching several ids appears once.
        if (members.any(mediaIdStrings::contains)) affected.add(albumId)
    }
    return affected
}
