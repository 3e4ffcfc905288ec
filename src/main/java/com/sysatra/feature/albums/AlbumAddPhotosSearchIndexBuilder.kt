/*
 * Builds search records for album add-photo candidates by joining each item with its stored asset
 * row and with the named person clusters linked to its media id. Items whose id does not parse as
 * a Long are dropped. The rest share three batched lookups (assets, cluster links, clusters) made
 * before one mapping pass, so the per-item work reads only in-memory maps.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.ClusterMediaLink
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.clusterMediaLinksForMediaIdsSafe
import com.sysatra.core.database.getByIdsSafe
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.feature.common.MotionPhotoHints

internal object AlbumAddPhotosSearchIndexBuilder {
    suspend fun build(
        database: SysaTraDatabase,
        items: List<AlbumAddPhotoItem>,
    ): List<AlbumAddPhotosPoolSearch.Record> {
        if (items.isEmpty()) return emptyList()
        val mediaIds = items.mapNotNull { it.localAssetId.toLongOrNull() }
        if (mediaIds.isEmpty()) return emptyList()

        val assetsByMediaId = database.localAssetDao()
            .getByMediaIdsSafe(mediaIds)
            .associateBy { it.mediaId }
        val clusterLinks = database.photoFaceDao().clusterMediaLinksForMediaIdsSafe(mediaIds)
        val clusterIds = clusterLinks.map { it.clusterId }.distinct()
        // Skips the cluster query entirely when no item has any face link.
        val clusterNamesById = if (clusterIds.isEmpty()) {
            emptyMap()
        } else {
            database.personClusterDao().getByIdsSafe(clusterIds)
                .mapNotNull { cluster ->
                    val name = cluster.displayName?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    // Hidden clusters and clusters with blank names contribute no person name.
                    if (cluster.isHidden) return@mapNotNull null
                    cluster.clusterId to name
                }
                .toMap()
        }
        val clusterIdsByMediaId = clusterLinks.groupBy { it.mediaId }
        // A photo linked to two clusters with the same name, or twice to one cluster, lists that
        // name once.
        val clusterNamesByMediaId = clusterIdsByMediaId.mapValues { (_, links) ->
            links.mapNotNull { clusterNamesById[it.clusterId] }.distinct()
        }

        return items.mapNotNull { item ->
            val mediaId = item.localAssetId.toLongOrNull() ?: return@mapNotNull null
            // An item with no stored asset still yields a record, with date 0, face count -1 and
            // only the item's own flags and uri.
            val entity = assetsByMediaId[mediaId]
            // placeName wins unless it is blank after trimming, so " " with a cluster name "Paris"
            // gives "Paris".
            AlbumAddPhotosPoolSearch.Record(
                localAssetId = item.localAssetId,
                dateTakenMillis = entity?.dateTakenMillis ?: 0L,
                placeText = listOfNotNull(
                    entity?.placeName,
                    entity?.placeClusterDisplayName,
                ).map { it.trim() }.firstOrNull { it.isNotEmpty() },
                personNames = clusterNamesByMediaId[mediaId].orEmpty(),
                visionTopLabelsJSON = entity?.visionTopLabelsJSON,
                faceCount = entity?.faceCount ?: -1,
                isVideo = item.isVideo || AlbumLocalVideoPolicy.isVideoContentKind(entity?.contentKindRaw),
                isLivePhoto = item.isLivePhoto ||
                    entity?.isLivePhoto == true ||
                    MotionPhotoHints.fromUriOrDisplayName(item.uri),
                displayHint = entity?.uri?.substringAfterLast('/') ?: item.uri.substringAfterLast('/'),
            )
        }
    }
}
