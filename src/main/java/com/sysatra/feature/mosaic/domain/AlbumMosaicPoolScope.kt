/*
 * Picks the set of local asset ids a mosaic may draw from. Only ids that parse as Long are kept,
 * in first-seen order. A non-empty visible grid wins outright. Otherwise membership, album photos,
 * navigation seeds and overlay ids are pooled. Server-detail ids are added only when that pool is
 * still under the playable minimum.
 */
package com.sysatra.feature.mosaic.domain

internal object AlbumMosaicPoolScope {

    fun localAssetIds(
        membershipLocalIds: List<String>,
        albumPhotoLocalIds: List<String>,
        serverDetailLocalIds: List<String>,
        visibleGridLocalIds: List<String>,
        overlayLocalIds: Set<String>,
        navigationSeedLocalIds: List<String>,
    ): Set<String> {
        val visibleGridScope = plausibleSet(visibleGridLocalIds)
        if (meetsMinimumPlayableCount(visibleGridScope) || visibleGridScope.isNotEmpty()) {
            return visibleGridScope
        }

        val aggregatedScope =
            (
                membershipLocalIds +
                    albumPhotoLocalIds +
                    navigationSeedLocalIds +
                    overlayLocalIds
            ).let(::plausibleSet)
        if (meetsMinimumPlayableCount(aggregatedScope)) {
            return aggregatedScope
        }

        return aggregatedScope + plausibleSet(serverDetailLocalIds)
    }

    fun meetsMinimumPlayableCount(localIds: Set<String>): Boolean =
        localIds.size >= MosaicComposePoolPolicy.minimumPlayableCount

    /**
     * "123" passes; "share:abc" or "" fail.
     */
    fun isPlausibleLocalAssetId(id: String): Boolean = id.isNotEmpty() && id.toLongOrNull() != null

    private fun plausibleSet(ids: Collection<String>): Set<String> =
        ids.filterTo(linkedSetOf(), ::isPlausibleLocalAssetId)
}
