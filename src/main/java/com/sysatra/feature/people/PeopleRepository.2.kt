package com.sysatra.feature.people

import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.getMediaIdsByClusterIdsSafe
import com.sysatra.core.database.getUnseenDateProjectionByMediaIdsSafe
import com.sysatra.core.datastore.PersonUnseenStore
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PeopleRepository @Inject constructor(
    private val faceDao: PhotoFaceDao,
    private val assetDao: LocalAssetDao,
    private val clusterDao: PersonClusterDao,
    private val unseenStore: PersonUnseenStore,
    private val findMoreService: PeopleFindMoreService,
    private val namingPipeline: PersonNamingPipeline
) {

    suspend fun markPersonSeen(displayName: String) {
        unseenStore.markSeen(displayName)
    }

    suspend fun renameGroup(oldName: String, newName: String): Boolean {
        return namingPipeline.renameGroup(oldName, newName)
    }

    suspend fun mergeClusterIntoNamed(sourceClusterId: String, target: NamedGroup): Boolean {
        // A blank id, or a cluster the target already holds, returns false without calling the
        // naming pipeline.
        return if (sourceClusterId.isBlank() || target.clusterIds.contains(sourceClusterId)) {
            false
        } else {
            namingPipeline.bind(sourceClusterId, target.displayName)
        }
    }

    suspend fun mergeNamedGroup(source: NamedGroup, target: NamedGroup): Boolean {
        // Merging a group into itself, or one with no clusters, returns false.
        return if (source.id == target.id || source.clusterIds.isEmpty()) {
            false
        } else {
            // distinct() applies only to the target's ids, not to the combined list.
            namingPipeline.bindClusters(source.clusterIds + target.clusterIds.distinct(), target.displayName)
        }
    }

    suspend fun dragMergeClusterIntoNamed(sourceClusterId: String, target: NamedGroup): Boolean =
        mergeClusterIntoNamed(sourceClusterId, target)

    suspend fun markAllPeopleSeen(groups: List<NamedGroup>) {
        unseenStore.markAllSeen(groups.map { it.displayName })
    }

    /**
     * Result is keyed by group id, but baselines and last-seen times are looked up by display
     * name.
     */
    suspend fun computeUnseenCounts(groups: List<NamedGroup>): Map<String, Int> {
        if (groups.isEmpty()) return emptyMap()
        unseenStore.ensureBaselines(groups.map { it.displayName })

        val allMediaIds = groups.flatMap { group ->
            if (group.clusterIds.isEmpty()) emptyList()
            else faceDao.getMediaIdsByClusterIdsSafe(group.clusterIds)
        }.distinct()
        // When no group has any media, the map is empty rather than holding a zero for each group.
        if (allMediaIds.isEmpty()) return emptyMap()
        // One batched asset lookup is shared by all groups; media with no asset row are dropped
        // from a group's pairs.
        val assetById = assetDao.getUnseenDateProjectionByMediaIdsSafe(allMediaIds)
            .associateBy { it.mediaId }

        return buildMap {
            groups.forEach { group ->
                if (group.clusterIds.isEmpty()) {
                    // A group with no clusters always counts 0 without querying faces.
                    put(group.id, 0)
                    return@forEach
                }
                val mediaIds = faceDao.getMediaIdsByClusterIdsSafe(group.clusterIds)
                // Index time falls back to the date taken when the asset has not been indexed
                val indexDatePairs = mediaIds.mapNotNull { mediaId ->
                    assetById[mediaId]?.let { asset ->
                        mediaId to (asset.indexedAt ?: asset.dateTakenMillis)
                    }
                }
                val lastSeen = unseenStore.lastSeenMillis(group.displayName)
                put(
                    group.id,
                    PersonUnseenLogic.unseenCount(
                        libraryName = group.displayName,
                        indexDatePairs = indexDatePairs,
                        lastSeenMillis = lastSeen
                    )
                )
            }
        }
    }

    suspend fun getHiddenPeople(): List<PersonClusterItem> {
        val hiddenClusters = clusterDao.getHidden()
        if (hiddenClusters.isEmpty()) return emptyList()

        val faceCounts = faceDao.countLinksByCluster()
        val coverFaces = faceDao.coverFaceByCluster()

        // Hidden clusters are grouped without merging, then flattened and ordered by face count,
        // largest first.
        return buildStateWithoutMerge(hiddenClusters, faceCounts, coverFaces)
            .run { (named + unnamed + lowQuality).sortedByDescending { it.faceCount } }
    }

    suspend fun findMoreSuggestions(
        sourceClusterId: String
    ): List<FindMoreSuggestion> {
        // Suggestions are drawn from a fresh state, and only unnamed and low-quality groups are
        // candidates.
        val state = refresh()
        return findMoreService.suggestionsFor(
            sourceClusterId = sourceClusterId,
            libraryGroups = state.unnamed + state.lowQuality
        )
    }

}
