/*
 * Serves the people screens: it turns face-cluster rows, face-to-photo links, photo catalog rows,
 * cover overrides and sharing state into a bucketed PeopleClustersState, and it performs the edits
 * users make on people. Reads and the live flow first run automatic duplicate merges where asked,
 * then rebuild state through buildStateWithoutMerge, which pools clusters into display items,
 * picks covers, groups named clusters and partitions the rest. Edits such as moving, dismissing or
 * adding photos change face links directly in the DAOs, then recompute stored face counts, bump
 * the shared mutation epoch and, for moves into a person, evict confirmed faces from other named
 * people. Naming, unnaming and renaming are handed to the naming pipeline, and merge suggestions
 * go through the network repository, where a failure becomes an empty or false result.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.datastore.PersonUnseenStore
import com.sysatra.core.network.SysaTraRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.transform
import com.sysatra.core.database.getMediaIdsByClusterIdsSafe
import com.sysatra.core.database.getUnseenDateProjectionByMediaIdsSafe
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.core.database.deleteByClusterIdAndMediaIdsSafe
import com.sysatra.core.database.getByClusterIdsSafe
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.getPersonPhotoProjectionByMediaIdsSafe
import com.sysatra.core.model.MergeSuggestionDto
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.feature.people.PersonPhotoRecall.FaceInput
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec
import com.sysatra.core.database.ClusterCoverFace
import com.sysatra.core.database.PhotoFaceClusterCount
import com.sysatra.core.database.FaceClusterTier
import com.sysatra.core.database.getCatalogGroupProjectionByMediaIdsSafe
import com.sysatra.core.database.LocalAssetPersonPhotoProjection
import com.sysatra.core.database.NormalizedFaceBox

/**
 * Single shared instance. The database is only used to pull out the three DAOs, so every query
 * below goes through clusterDao, faceDao or assetDao.
 */
@Singleton
class PeopleRepository @Inject constructor(
    database: SysaTraDatabase,
    private val namingPipeline: PersonNamingPipeline,
    private val apiRepository: SysaTraRepository,
    private val clusterMergeService: ClusterMergeService,
    private val unseenStore: PersonUnseenStore,
    private val findMoreService: PeopleFindMoreService,
    private val mutationEpoch: PersonClusterMutationEpoch,
    private val coverStore: PersonCoverStore
) {
    private val clusterDao = database.personClusterDao()
    /**
     * Unlike the other DAOs it is internal, so code elsewhere in the same module can read face
     * links through this repository.
     */
    internal val faceDao = database.photoFaceDao()
    private val assetDao = database.localAssetDao()

    // Cover overrides and sharing changes only act as re-emission triggers here.
    fun observeClusters(): Flow<PeopleClustersState> = combine(
        clusterDao.observeVisible().catch { emit(emptyList()) },
        faceDao.observeLinkCountsByCluster(),
        coverStore.overrides,
        namingPipeline.getSharingChanges()
    ) { clusters, linkCounts, _, _ ->
        clusters to linkCounts
    }.conflate().transform { (clusters, linkCounts) ->
        applyDuplicateAutoMerges(clusters, linkCounts)
        // Link counts, covers and overrides are read again after the auto-merges, because those
        // merges can change them and the combined values may be stale by now.
        val refreshedLinkCounts = faceDao.countLinksByCluster()
        val refreshedCovers = faceDao.coverFaceByCluster()
        val refreshedOverrides = coverStore.snapshot()
        emit(buildState(clusters, refreshedLinkCounts, refreshedCovers, refreshedOverrides))
    }

    /**
     * One-shot form of the duplicate merge pass that observeClusters runs on every emission, using
     * the current visible clusters and link counts.
     */
    suspend fun reconcileDuplicateClusters() {
        applyDuplicateAutoMerges(
            clusterDao.getVisible(),
            faceDao.countLinksByCluster()
        )
    }

    /**
     * Same state as one observeClusters emission, but no auto-merges are run first. Cancellation
     * is rethrown so coroutine cancellation still propagates; any other failure becomes a
     * load-error state instead of an exception.
     */
    suspend fun refresh(): PeopleClustersState {
        return try {
            val clusters = clusterDao.getVisible()
            val linkCounts = faceDao.countLinksByCluster()
            val covers = faceDao.coverFaceByCluster()
            val overrides = coverStore.snapshot()
            buildState(clusters, linkCounts, covers, overrides)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            peopleClustersLoadErrorState(error)
        }
    }

    suspend fun bindClusters(clusterIds: List<String>, displayName: String): Boolean =
        namingPipeline.bindClusters(clusterIds, displayName)

    suspend fun bindName(
        clusterId: String,
        displayName: String,
        markAsMe: Boolean = false
    ): Boolean =
        namingPipeline.bind(clusterId, displayName, markAsMe = markAsMe)

    /**
     * Hides the cluster and always reports success; the result does not depend on whether a row
     * changed.
     */
    suspend fun ignoreCluster(clusterId: String): Boolean {
        clusterDao.hide(clusterId)
        return true
    }

    /**
     * Loads every hidden row just to count them.
     */
    suspend fun hiddenCount(): Int = clusterDao.getHidden().size

    suspend fun unhideCluster(clusterId: String): Boolean {
        clusterDao.unhide(clusterId)
        return true
    }

    suspend fun deleteName(clusterId: String): Boolean =
        deleteName(listOf(clusterId))

    /**
     * The mutation epoch is bumped only when unbinding actually changed something, so observers of
     * the epoch are not woken for a no-op.
     */
    suspend fun deleteName(clusterIds: Collection<String>): Boolean {
        val changed = namingPipeline.unbind(clusterIds)
        if (changed) {
            mutationEpoch.bump()
        }
        return changed
    }

    suspend fun markPersonSeen(displayName: String) {
        unseenStore.markSeen(displayName)
    }

    suspend fun renameGroup(oldName: String, newName: String): Boolean {
        return namingPipeline.renameGroup(oldName, newName)
    }

    suspend fun mergeClusterIntoNamed(sourceClusterId: String, target: NamedGroup): Boolean {
        // A blank id or a cluster already in the target group is rejected with false and no write.
        // Otherwise the merge is done by binding the target's display name to the source cluster.
        return if (sourceClusterId.isBlank() || target.clusterIds.contains(sourceClusterId)) {
            false
        } else {
            namingPipeline.bind(sourceClusterId, target.displayName)
        }
    }

    suspend fun mergeNamedGroup(source: NamedGroup, target: NamedGroup): Boolean {
        // Merging a group into itself or merging an empty group returns false. Otherwise all
        // source clusters are bound, together with the target's, under the target's display name,
        // for example source [a] and target [b, c] become [a, b, c] named as the target.
        return if (source.id == target.id || source.clusterIds.isEmpty()) {
            false
        } else {
            namingPipeline.bindClusters(source.clusterIds + target.clusterIds.distinct(), target.displayName)
        }
    }

    /**
     * Undoes a merge of [sourceClusterId] into a named person: the cluster loses the name it got,
     * so it is unnamed again.
     */
    suspend fun undoMerge(sourceClusterId: String): Boolean =
        deleteName(sourceClusterId)

    /**
     * Drag-and-drop goes through exactly the same checks and binding as mergeClusterIntoNamed.
     */
    suspend fun dragMergeClusterIntoNamed(sourceClusterId: String, target: NamedGroup): Boolean =
        mergeClusterIntoNamed(sourceClusterId, target)

    suspend fun markAllPeopleSeen(groups: List<NamedGroup>) {
        unseenStore.markAllSeen(groups.map { it.displayName })
    }

    /**
     * Baselines are ensured before any lastSeen lookup so every group has a stored starting point.
     * One asset query covers the photos of all groups; each group then fetches its own media ids
     * again to count only its photos.
     */
    suspend fun computeUnseenCounts(groups: List<NamedGroup>): Map<String, Int> {
        if (groups.isEmpty()) return emptyMap()
        unseenStore.ensureBaselines(groups.map { it.displayName })

        val allMediaIds = groups.flatMap { group ->
            if (group.clusterIds.isEmpty()) emptyList()
            else faceDao.getMediaIdsByClusterIdsSafe(group.clusterIds)
        }.distinct()
        // When no group has any linked photo the result is empty, so even groups without clusters
        // get no entry in that case.
        if (allMediaIds.isEmpty()) return emptyMap()
        val assetById = assetDao.getUnseenDateProjectionByMediaIdsSafe(allMediaIds)
            .associateBy { it.mediaId }

        return buildMap {
            groups.forEach { group ->
                if (group.clusterIds.isEmpty()) {
                    // A group with no clusters counts as 0 unseen.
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
                // The unseen count compares each photo's index or taken time with this stored
                // last-seen time; photos with no asset row were already dropped above.
                val lastSeen = unseenStore.lastSeenMillis(group.displayName)
                put(
                    group.id,
                    PersonUnseenLogic.unseenCount(
                        displayName = group.displayName,
                        addedDates = indexDatePairs,
                        lastSeenMillis = lastSeen
                    )
                )
            }
        }
    }

    /**
     * Hidden clusters are built into state without auto-merges. Only the named, unnamed and
     * low-quality buckets are returned, as one list sorted by face count, largest first.
     */
    suspend fun getHiddenPeople(): List<PersonClusterItem> {
        val hiddenClusters = clusterDao.getHidden()
        if (hiddenClusters.isEmpty()) return emptyList()

        val faceCounts = faceDao.countLinksByCluster()
        val coverFaces = faceDao.coverFaceByCluster()

        return buildStateWithoutMerge(hiddenClusters, faceCounts, coverFaces)
            .run { (named + unnamed + lowQuality).sortedByDescending { it.faceCount } }
    }

    suspend fun findMoreSuggestions(
        sourceClusterId: String
    ): List<FindMoreSuggestion> {
        // A full refresh is done on each call, and both the unnamed and low-quality buckets are
        // offered as candidates.
        val state = refresh()
        return findMoreService.suggestionsFor(
            sourceClusterId = sourceClusterId,
            unnamed = state.unnamed + state.lowQuality
        )
    }

    /**
     * Moves the chosen photos' face links from any of the source group's clusters to the target's
     * representative cluster and returns how many distinct chosen photos were found in the source.
     * Empty input, same group, a blank target cluster or a source without clusters returns 0 with
     * no writes.
     */
    suspend fun movePhotosToNamedGroup(
        source: NamedGroup,
        mediaIds: Set<Long>,
        target: NamedGroup
    ): Int {
        if (mediaIds.isEmpty() || source.id == target.id) return 0
        val targetCluster = target.representativeClusterId
        if (targetCluster.isBlank()) return 0
        val sourceClusterIds = source.clusterIds.filter { it.isNotBlank() }.distinct()
        if (sourceClusterIds.isEmpty()) return 0

        // Only rows whose photo is among the chosen mediaIds are moved; chosen photos not linked
        // to the source clusters are ignored.
        val movingRows = faceDao.getByClusterIdsSafe(sourceClusterIds)
            .filter { it.mediaId in mediaIds }
        if (movingRows.isEmpty()) return 0

        val existingTargetMediaIds = faceDao
            .getMediaIdsByClusterIdsSafe(listOf(targetCluster))
            .toMutableSet()
        val movedRows = mutableListOf<PhotoFaceEntity>()
        val mediaIdsByOldClusterId = LinkedHashMap<String, MutableList<Long>>()
        // Every source row is recorded for deletion from its old cluster, even when no new row is
        // written. Example: photos 1 and 2 chosen, photo 2 already in the target: both leave their
        // source clusters, only photo 1 gets a new target row, and the result is 2.
        movingRows.forEach { row ->
            mediaIdsByOldClusterId.getOrPut(row.clusterId) { mutableListOf() } += row.mediaId
            // A photo already linked to the target cluster is not linked a second time.
            if (row.mediaId !in existingTargetMediaIds) {
                // Only the first row per photo is copied; the set update below stops a second face
                // of the same photo from being written again.
                movedRows += row.copy(clusterId = targetCluster)
                existingTargetMediaIds += row.mediaId
            }
        }
        // Deletes are grouped so each old cluster gets one call with its distinct media ids.
        mediaIdsByOldClusterId.forEach { (oldClusterId, ids) ->
            faceDao.deleteByClusterIdAndMediaIdsSafe(oldClusterId, ids.distinct())
        }
        if (movedRows.isNotEmpty()) faceDao.upsertAll(movedRows)

        val affectedClusters = (mediaIdsByOldClusterId.keys + targetCluster).distinct()
        // Counts are read after both deletes and upserts so the stored face counts reflect the
        // move; a cluster left with no links gets 0.
        val countsByCluster = faceDao.countLinksByCluster().associate { it.clusterId to it.linkCount }
        affectedClusters.forEach { cluster ->
            clusterDao.updateFaceCount(cluster, countsByCluster[cluster] ?: 0)
        }
        mutationEpoch.bump()
        // Runs last, after the counts are stored, so confirmed faces of the target person are
        // cleared from other named people.
        namingPipeline.evictConfirmedFacesFromOtherNamedPeople(setOf(targetCluster), target.displayName)
        return movingRows.map { it.mediaId }.distinct().size
    }

    /**
     * Picks the highest-quality face of that photo in the group's clusters and stores it as the
     * cover, keyed by display name. An invalid box is stored as null. Returns false, storing
     * nothing, when the photo is not linked to any of the group's clusters.
     */
    suspend fun setPersonCover(group: NamedGroup, mediaId: Long): Boolean {
        val rows = faceDao.getByClusterIdsSafe(group.clusterIds)
            .filter { it.mediaId == mediaId }
        if (rows.isEmpty()) return false
        val selected = rows.maxByOrNull { it.qualityScore } ?: rows.first()
        val box = selected.boundingBox().takeIf { it.isValid() }
        coverStore.setCover(group.displayName, PersonCoverOverride(mediaId, box))
        return true
    }

        /**
         * True only when exactly one photo was dismissed.
         */
        suspend fun dismissPhotoFromGroup(
            group: NamedGroup,
            mediaId: Long,
        ): Boolean = dismissPhotosFromGroup(group, setOf(mediaId)) == 1

        /**
         * Removes each of [mediaIds] from the group's person clusters.
         *
         * The faces of every dismissed photo are moved out of the group's
         * clusters into a fresh `uncertain` cluster per photo, as planned by
         * [PersonPhotoDismiss.plan]. Returns the number of dismissed photos.
         */
        suspend fun dismissPhotosFromGroup(
            group: NamedGroup,
            mediaIds: Set<Long>,
        ): Int {
            // No photos or no non-blank cluster ids means nothing is read or written.
            if (mediaIds.isEmpty()) return 0
            val clusterIds = group.clusterIds.filter { it.isNotBlank() }.distinct()
            if (clusterIds.isEmpty()) return 0
            // Fetch every face linked to any of the group's clusters. The pure
            // [PersonPhotoDismiss.plan] then decides what moves where, and the
            // rows from this single query are reused to build the new rows below.
            val faces = faceDao.getByClusterIdsSafe(clusterIds)
            // Each face is reduced to its media id, cluster id and raw embedding for the plan. An
            // empty plan returns 0 before any write, so the epoch is not bumped.
            val plan = PersonPhotoDismiss.plan(faces.map { PersonPhotoDismiss.FaceRef(it.mediaId, it.clusterId, it.embedding) }, mediaIds)
            if (plan.isEmpty) return 0
            val facesByMedia = faces.groupBy { it.mediaId }

            // 1. One fresh `uncertain` cluster per dismissed photo, seeded
            //    with the embedding of the photo's first face.
            for (cluster in plan.newClusters) {
                // The new cluster's face count is the number of that photo's rows across all of
                // the group's clusters, which is also the number of rows moved to it below.
                val mediaFaces = facesByMedia[cluster.mediaId].orEmpty()
                clusterDao.upsert(
                    PersonClusterEntity(
                        clusterId = cluster.clusterId,
                        displayName = null,
                        faceCount = mediaFaces.size,
                        centroidEmbedding = mediaFaces.firstOrNull()?.embedding,
                        tier = "uncertain",
                    ),
                )
            }

            // 2. Delete the dismissed faces from their source clusters (one
            //    delete per source cluster).
            for ((sourceClusterId, sourceMediaIds) in plan.deleteBySourceCluster) {
                faceDao.deleteByClusterIdAndMediaIdsSafe(sourceClusterId, sourceMediaIds)
            }

            // 3. Re-home those faces onto their fresh clusters.
            val newClusterByMedia = plan.newClusters.associate { it.mediaId to it.clusterId }
            // getValue relies on the plan giving every dismissed photo a new cluster; all faces of
            // each dismissed photo, from every group cluster, move together.
            val regrouped =
                faces
                    .filter { it.mediaId in plan.dismissedMediaIds }
                    .map { it.copy(clusterId = newClusterByMedia.getValue(it.mediaId)) }
            if (regrouped.isNotEmpty()) faceDao.upsertAll(regrouped)

            // 4. Refresh face counts on the touched source clusters.
            val countByCluster = faceDao.countLinksByCluster().associate { it.clusterId to it.linkCount }
            // Counts are read after the moves, so a source cluster emptied by the dismissal is
            // stored with 0.
            for (clusterId in plan.affectedClusterIds) {
                clusterDao.updateFaceCount(clusterId, countByCluster[clusterId] ?: 0)
            }

            // 5. Clear the group's cover if it pointed at a dismissed photo.
            for (mediaId in plan.dismissedMediaIds) coverStore.clearIfMedia(group.displayName, mediaId)
            // Bumped once after all writes, so observers see the whole dismissal at once.
            mutationEpoch.bump()
            return plan.dismissedMediaIds.size
        }

        suspend fun mergeClustersLocally(
            sourceId: String,
            targetId: String,
        ): Boolean = clusterMergeService.mergeClusters(sourceId, targetId)

    /**
     * Any failure except cancellation turns into no suggestions.
     */
    suspend fun loadMergeSuggestions(): List<MergeSuggestionDto> {
        return try {
            apiRepository.mergeSuggestions()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * True once the call returns; any non-cancellation failure gives false.
     */
    suspend fun dismissMergeSuggestion(personAId: String, personBId: String): Boolean {
        return try {
            apiRepository.dismissMergeSuggestion(personAId, personBId)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Person B is passed first and person A second, together with the similarity. Any
     * non-cancellation failure gives false.
     */
    suspend fun acceptMergeSuggestion(suggestion: MergeSuggestionDto): Boolean {
        return try {
            apiRepository.mergePerson(
                suggestion.personBId,
                suggestion.personAId,
                suggestion.similarity,
            )
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Runs a full refresh and matches names ignoring case; the first match in the sorted named
     * groups wins.
     */
    suspend fun findNamedGroup(displayName: String): NamedGroup? {
        return refresh().namedGroups.firstOrNull {
            it.displayName.equals(displayName, ignoreCase = true)
        }
    }

    suspend fun photosForCluster(clusterId: String): List<PersonPhotoItem> =
        photosForClusters(listOf(clusterId))

    /**
     * Duplicate cluster ids are removed before querying. Photos without an asset projection row
     * are left out, and the rest are ordered newest taken first.
     */
    suspend fun photosForClusters(clusterIds: List<String>): List<PersonPhotoItem> {
        if (clusterIds.isEmpty()) return emptyList()
        val distinctClusterIds = clusterIds.distinct()
        val mediaIds = faceDao.getMediaIdsByClusterIdsSafe(distinctClusterIds)
        if (mediaIds.isEmpty()) return emptyList()

        // Per photo, the valid bounding box of its highest-quality face.
        val faceBoxes = faceDao.getByClusterIdsSafe(distinctClusterIds)
            .groupBy(PhotoFaceEntity::mediaId)
            .mapValues { (_, faces) ->
                faces.maxByOrNull(PhotoFaceEntity::qualityScore)?.boundingBox()
                    ?.takeIf { it.isValid() }
            }

        return assetDao.getPersonPhotoProjectionByMediaIdsSafe(mediaIds)
            .sortedByDescending { it.dateTakenMillis }
            .map { asset ->
                asset.toPersonPhotoItem(faceBoxes[asset.mediaId])
            }
    }

    suspend fun photosForGroup(group: NamedGroup): List<PersonPhotoItem> =
        photosForClusters(group.clusterIds)

    suspend fun setOverride(clusterId: String, displayName: String?) {
        // Keeps the existing row's other fields, but an existing hidden flag is reset; a blank name
        // is stored as null.
        val current = clusterDao.getByClusterId(clusterId)
        val name = displayName?.takeIf { it.isNotBlank() }
        clusterDao.upsert(
            current?.copy(displayName = name, isHidden = false) ?: PersonClusterEntity(
                clusterId = clusterId,
                displayName = name,
                isHidden = false,
            ),
        )
    }

    suspend fun setHiddenFromPeopleGallery(clusterId: String, hidden: Boolean) {
        // Reads the current row so its other fields survive the upsert; with no row, the name
        // is stored as null.
        val current = clusterDao.getByClusterId(clusterId)
        clusterDao.upsert(
            current?.copy(isHidden = hidden) ?: PersonClusterEntity(
                clusterId = clusterId,
                displayName = null,
                isHidden = hidden,
            ),
        )
    }

    /** Key for a named group: "g:" plus its seed, or else its cluster ids sorted and joined with "|". */
    private fun groupKey(seed: String, clusterIds: Set<String>): String =
        if (seed.isNotEmpty()) "g:$seed" else clusterIds.sorted().joinToString("|")

    /**
     * Returns a key function for named groups. The representative cluster id is used as seed only
     * when it is in namedSeeds. Example: representative c7 in the seeds gives g:c7; otherwise
     * clusters {b, a} give a|b.
     */
    fun namedGroupKeyFor(namedSeeds: Set<String?>): (NamedGroup) -> String =
        { g: NamedGroup -> groupKey(g.representativeClusterId.takeIf { it in namedSeeds }.orEmpty(), g.clusterIds.toSet()) }

    /**
     * Finds faces in unnamed visible clusters that resemble the named group, scored against anchor
     * embeddings. Returns empty when the group has no clusters, no anchor can be built or no
     * unnamed cluster exists.
     */
    suspend fun recallAddMore(group: NamedGroup): List<AddMoreCandidate> {
        val groupClusterIds = group.clusterIds.filter { it.isNotBlank() }.distinct()
        if (groupClusterIds.isEmpty()) return emptyList()

        // Query 1: all faces of the named group -> embeddings + bbox/quality.
        val groupFacesWithCaptures = faceDao.getByClusterIdsSafe(groupClusterIds)

        // Faces whose stored embedding cannot be decoded are skipped; only bounding box corner,
        // quality and ids go with each embedding.
        val groupFaces = groupFacesWithCaptures.mapNotNull { photoFaceEntity ->
            val embedding = FaceEmbeddingCodec.fromBytes(photoFaceEntity.embedding)
                ?: return@mapNotNull null
            FaceInput(
                photoFaceEntity.mediaId,
                photoFaceEntity.clusterId,
                embedding,
                photoFaceEntity.bboxLeft,
                photoFaceEntity.bboxTop,
                photoFaceEntity.qualityScore,
            )
        }

        // Anchors come from the group's own faces first; cluster centroids are only a fallback.
        var anchors = PersonPhotoRecall.representatives(groupFaces)
        if (anchors.isEmpty()) {
            // No qualifying member faces: fall back to the centroids of the group's visible clusters.
            val centroidAnchors = clusterDao.getVisible()
                .filter { it.clusterId in groupClusterIds }
                .mapNotNull { FaceEmbeddingCodec.fromBytes(it.centroidEmbedding) }
            if (centroidAnchors.isEmpty()) return emptyList()
            anchors = centroidAnchors
        }

        // Query 2: only unnamed cluster faces.
        val unnamedClusterIds = clusterDao.getVisible()
            .filter { PersonDisplayName.effective(it.displayName) == null }
            .map { personClusterEntity -> personClusterEntity.clusterId }
        if (unnamedClusterIds.isEmpty()) return emptyList()

        val unnamedFacesWithCaptures = faceDao.getByClusterIdsSafe(unnamedClusterIds)

        val unnamedFaces = unnamedFacesWithCaptures.mapNotNull { photoFaceEntity ->
            val faceEmbedding = FaceEmbeddingCodec.fromBytes(photoFaceEntity.embedding)
                ?: return@mapNotNull null
            FaceInput(
                photoFaceEntity.mediaId,
                photoFaceEntity.clusterId,
                faceEmbedding,
                photoFaceEntity.bboxLeft,
                photoFaceEntity.bboxTop,
                photoFaceEntity.qualityScore,
            )
        }

        // Face rows keyed "mediaId|clusterId", used for bounding boxes.
        val unnamedFaceRows = unnamedFacesWithCaptures.associateBy {
            photoFaceEntity -> "${photoFaceEntity.mediaId}|${photoFaceEntity.clusterId}"
        }

        // Each candidate keeps the recall score and high-confidence flag; an invalid or missing
        // box becomes null.
        val recalledCandidates = PersonPhotoRecall.recall(anchors, unnamedFaces)
        return recalledCandidates.map { faceScore ->
            val faceRow = unnamedFaceRows["${faceScore.mediaId}|${faceScore.clusterId}"]
            AddMoreCandidate(
                faceScore.mediaId,
                faceScore.clusterId,
                mediaUri(faceScore.mediaId),
                faceRow?.boundingBox()?.takeIf { it.isValid() },
                faceScore.score,
                faceScore.highConfidence,
            )
        }
    }

    /**
     * Moves each accepted candidate photo from its source cluster into the group's representative
     * cluster and returns the count of accepted candidates. A blank representative cluster or an
     * empty list returns 0.
     */
    suspend fun addFacesToPerson(
        group: NamedGroup,
        additions: List<AddMoreCandidate>,
    ): Int {
        val targetClusterId = group.representativeClusterId.ifBlank { null } ?: return 0
        if (additions.isEmpty()) return 0

        val existingMediaIds = faceDao.getMediaIdsByClusterIdsSafe(listOf(targetClusterId)).toMutableSet()
        val movedFaces = mutableListOf<PhotoFaceEntity>()
        val sourceMediaIds = mutableMapOf<String, MutableList<Long>>()
        var totalAdded = 0

        // Each candidate queries its own source cluster. Candidates with a blank source cluster or
        // no face for that photo are skipped and not counted.
        additions.forEach { candidate ->
            val sourceClusterId = candidate.sourceClusterId.ifBlank { null } ?: return@forEach
            val sourceFaces = faceDao.getByClusterIdsSafe(listOf(sourceClusterId))
            val matchingFaces = sourceFaces.filter { it.mediaId == candidate.mediaId }
            if (matchingFaces.isEmpty()) return@forEach

            sourceMediaIds.getOrPut(sourceClusterId) { mutableListOf() }.add(candidate.mediaId)
            // Only one row per photo is written to the target, but every accepted candidate is
            // counted. Example: two candidates for photo 5 from one cluster give one moved row,
            // one delete entry per candidate and totalAdded 2.
            if (candidate.mediaId !in existingMediaIds) {
                movedFaces.add(matchingFaces.first().copy(clusterId = targetClusterId))
                existingMediaIds.add(candidate.mediaId)
            }
            totalAdded++
        }

        // Nothing was accepted, so no deletes, count updates or epoch bump happen.
        if (totalAdded == 0) return 0

        sourceMediaIds.forEach { (sourceClusterId, ids) ->
            faceDao.deleteByClusterIdAndMediaIdsSafe(sourceClusterId, ids.distinct())
        }
        if (movedFaces.isNotEmpty()) {
            faceDao.upsertAll(movedFaces)
        }

        // Source clusters and the target get fresh counts read after the writes.
        val affectedClusterIds = (sourceMediaIds.keys + targetClusterId).distinct()
        val linkCounts = faceDao.countLinksByCluster().associate { it.clusterId to it.linkCount }
        affectedClusterIds.forEach { clusterId ->
            clusterDao.updateFaceCount(clusterId, linkCounts[clusterId] ?: 0)
        }
        mutationEpoch.bump()
        // Confirmed faces of this person are removed from other named people, keyed by the target
        // cluster and group name.
        namingPipeline.evictConfirmedFacesFromOtherNamedPeople(
            keepClusterIds = setOf(targetClusterId),
            keepDisplayName = group.displayName,
        )
        return totalAdded
    }

    /**
     * Blank and repeated ids are dropped first. Every face of those clusters is offered to the
     * diversity picker with its quality, valid box or null, and decoded embedding or null, and
     * each chosen face becomes a preview with a MediaStore uri.
     */
    suspend fun previewFacesForClusters(clusterIds: List<String>): List<PersonPreviewFace> {
        val normalized = clusterIds
            .filter { it.isNotBlank() }
            .distinct()
        if (normalized.isEmpty()) return emptyList()
        val faces = faceDao.getByClusterIdsSafe(normalized)
        return PeopleDiverseRepresentatives.pick(
            faces.map { face ->
                val box = face.boundingBox()
                PeopleDiverseRepresentatives.Candidate(
                    mediaId = face.mediaId,
                    qualityScore = face.qualityScore,
                    boundingBox = box.takeIf { it.isValid() },
                    embedding = FaceEmbeddingCodec.fromBytes(face.embedding),
                )
            },
        ).map { selected ->
            PersonPreviewFace(
                mediaId = selected.mediaId,
                uri = mediaUri(selected.mediaId),
                boundingBox = selected.boundingBox,
            )
        }
    }

    /**
     * An empty cluster list short-circuits to a state that is only marked as not loading;
     * otherwise no merges happen here.
     */
    internal suspend fun buildState(
        clusters: List<PersonClusterEntity>,
        linkCounts: List<PhotoFaceClusterCount>,
        covers: List<ClusterCoverFace>,
        coverOverrides: Map<String, PersonCoverOverride> = emptyMap(),
    ): PeopleClustersState {
        if (clusters.isEmpty()) return PeopleClustersState(isLoading = false)

        return buildStateWithoutMerge(clusters, linkCounts, covers, coverOverrides)
    }

    /**
     * Builds snapshots of the given clusters from their link counts, media links, member
     * embeddings and cover quality, then applies high-confidence automatic merges.
     */
    private suspend fun applyDuplicateAutoMerges(
        clusters: List<PersonClusterEntity>,
        linkCounts: List<PhotoFaceClusterCount>,
    ) {
        // Media links are grouped into per-cluster sets, embeddings are decoded only for the given
        // clusters, and quality is each cluster's cover-face score.
        val linkCountByCluster = linkCounts.associate { it.clusterId to it.linkCount }
        val mediaIdsByCluster = faceDao.allClusterMediaLinks()
            .groupBy(
                keySelector = { it.clusterId },
                valueTransform = { it.mediaId },
            )
            .mapValues { (_, ids) -> ids.toSet() }
        // Faces whose embedding fails to decode are dropped, so a cluster can have fewer
        // embeddings than links.
        val embeddingsByCluster = memberEmbeddingsByCluster(clusters.map { it.clusterId })
        val qualityByCluster = faceDao.coverFaceByCluster()
            .associate { it.clusterId to it.qualityScore }

        val snapshots = PeopleDuplicateClusterAnalyzer.snapshotsFrom(
            clusters = clusters,
            linkCounts = linkCountByCluster,
            mediaIdsByCluster = mediaIdsByCluster,
            memberEmbeddingsByCluster = embeddingsByCluster,
            bestQualityByCluster = qualityByCluster,
        )
        // Auto-merge only the high-confidence duplicates.
        PeopleDuplicateClusterAnalyzer.applyHighConfidenceAutoMerges(snapshots) { zombie, real ->
            clusterMergeService.mergeClusters(zombie, real)
        }
    }

    /**
     * Builds the people-cluster state without merging clusters: gathers links, covers and catalog
     * data, pools display items, resolves cover candidates, names groups and sorts the resulting buckets.
     */
    private suspend fun buildStateWithoutMerge(
        clusters: List<PersonClusterEntity>,
        linkCounts: List<PhotoFaceClusterCount>,
        covers: List<ClusterCoverFace>,
        coverOverrides: Map<String, PersonCoverOverride> = emptyMap(),
    ): PeopleClustersState {
        // Every cluster-to-media link is loaded, not just those of the given clusters, and catalog
        // rows are fetched for all linked media.
        val linkCountMap = linkCounts.associate { it.clusterId to it.linkCount }
        val mediaByCluster = faceDao.allClusterMediaLinks().groupBy { it.clusterId }
            .mapValues { (_, links) -> links.map { it.mediaId }.toSet() }
        val allMediaIds = mediaByCluster.values.flatten().distinct()
        val catalogByMedia = assetDao.getCatalogGroupProjectionByMediaIdsSafe(allMediaIds)
            .associateBy { it.mediaId }
        val coverByCluster = covers.associateBy { it.clusterId }
        val qualityByCluster = covers.associate { it.clusterId to it.qualityScore }
        val duplicateSnapshots = PeopleDuplicateClusterAnalyzer.snapshotsFrom(
            clusters = clusters,
            linkCounts = linkCountMap,
            mediaIdsByCluster = mediaByCluster,
        )
        // Snapshots here carry no embeddings or quality, only links, and are used to pool clusters
        // into display items rather than to merge them.
        val displayItems = PeopleDuplicateClusterAnalyzer.poolDisplayItems(duplicateSnapshots, catalogByMedia)
        val clusterById = clusters.associateBy { it.clusterId }
        // Media ids with a catalog row; covers and preview photos are limited to these.
        val availableMediaIds = catalogByMedia.keys
        val personItems = displayItems.map { item ->
            val primaryEntity = clusterById[item.primaryClusterId]
            // Stored cover faces of each pooled cluster come first, with box only if valid; the
            // remaining photos of the item follow without a box, so a fallback cover never shows a
            // face box.
            val clusterCoverCandidates = item.clusterIds.mapNotNull { clusterId ->
                val face = coverByCluster[clusterId] ?: return@mapNotNull null
                PersonCoverCandidate(
                    mediaId = face.mediaId,
                    boundingBox = face.boundingBox().takeIf { it.isValid() },
                    qualityScore = face.qualityScore,
                )
            }
            val standardCover = item.clusterIds.flatMap { clusterId ->
                mediaByCluster[clusterId].orEmpty()
            }.distinct().filter { mediaId ->
                clusterCoverCandidates.none { it.mediaId == mediaId }
            }.map { mediaId ->
                PersonCoverCandidate(mediaId = mediaId, boundingBox = null)
            }
            val coverCandidate = PersonCoverResolver.firstAvailable(
                (clusterCoverCandidates + standardCover),
                availableMediaIds,
            )
            val coverUri = coverCandidate?.let { mediaUri(it.mediaId) }
            val coverBoundingBox = coverCandidate?.boundingBox
            // Up to eight preview photos: the smallest available media ids of the item after
            // removing duplicates.
            val poolMedia = item.clusterIds.flatMap { mediaByCluster[it].orEmpty() }
                .distinct()
                .filter { it in availableMediaIds }
                .sorted()
                .take(8)
            PersonClusterItem(
                clusterId = item.primaryClusterId,
                displayName = primaryEntity?.displayName,
                photoCount = item.photoCount,
                faceCount = primaryEntity?.faceCount ?: item.photoCount,
                representativeUri = coverUri,
                representativeFaceBox = coverBoundingBox,
                foldedClusterIds = item.clusterIds.filter { it != item.primaryClusterId },
                previewUris = poolMedia.map(::mediaUri),
                isReadyToName = item.clusterIds.any { clusterId ->
                    clusterById[clusterId]?.let {
                        // An item is ready to name when any of its clusters is in the confident
                        // tier after normalizing, or was confirmed by the user.
                        FaceClusterTier.normalize(it.tier) == "confident" || it.userConfirmed
                    } == true
                },
            )
        }
        // Only named items form named groups; each group is marked shared when any of its clusters
        // is shared, then cover overrides are applied.
        val sharedClusterIds = namingPipeline.sharedClusterIds()
        val groups = buildNamedGroups(personItems.filter { it.isNamed })
            .map { it.copy(isSharedWithFamily = it.clusterIds.any { id -> id in sharedClusterIds }) }
            .let { applyCoverOverrides(it, mediaByCluster, coverOverrides, availableMediaIds) }
        val namedInGroups = groups.flatMap { it.clusterIds }.toSet()
        // Named clusters already inside a group are left out of the named list; the unnamed items
        // are split by the partition using cover quality per cluster.
        val partitioned = PeopleClusterPartition.partitionUnnamed(personItems, qualityByCluster)
        return PeopleClustersState(
            namedGroups = groups.sortedByDescending { it.clusterIds.size },
            named = personItems.filter { it.isNamed && it.clusterId !in namedInGroups }
                .sortedByDescending { it.photoCount },
            unnamed = partitioned.unnamed.sortedByDescending { it.photoCount },
            pendingNaming = partitioned.pendingNaming.sortedByDescending { it.photoCount },
            reviewGroups = partitioned.reviewGroups.sortedByDescending { it.photoCount },
            singleFaces = partitioned.singleFaces.sortedByDescending { it.photoCount },
            lowQuality = partitioned.lowQuality.sortedByDescending { it.photoCount },
            isLoading = false,
        )
    }

    /**
     * Faces of all given clusters are grouped by cluster; undecodable embeddings are dropped.
     */
    private suspend fun memberEmbeddingsByCluster(clusterIds: List<String>): Map<String, List<FloatArray>> {
        return faceDao.getByClusterIdsSafe(clusterIds)
            .groupBy { it.clusterId }
            .mapValues { (_, faces) ->
                faces.mapNotNull { FaceEmbeddingCodec.fromBytes(it.embedding) }
            }
    }

    /**
     * Overrides are looked up by lowercased display name. The override cover is shown only if its
     * photo is still linked to the group and has a catalog row; otherwise the group's computed
     * cover and box are kept.
     */
    private fun applyCoverOverrides(
        groups: List<NamedGroup>,
        mediaByCluster: Map<String, Set<Long>>,
        coverOverrides: Map<String, PersonCoverOverride>,
        availableMediaIds: Set<Long>
    ): List<NamedGroup> {
        if (coverOverrides.isEmpty()) return groups
        return groups.map { group ->
            val override = coverOverrides[group.displayName.lowercase()] ?: return@map group
            val clusterMediaIds = group.clusterIds
                .flatMap { clusterId -> mediaByCluster[clusterId].orEmpty() }
                .toSet()
            val overrideGroup = PersonCoverResolver.apply(
                group = group,
                override = override,
                mediaUri = mediaUri(override.mediaId),
                mediaIdsInGroup = clusterMediaIds
            )
            val coverResolution = PersonCoverResolver.displayCover(
                frozenUri = overrideGroup.representativeUri,
                frozenBox = overrideGroup.representativeFaceBox,
                frozenAvailable = clusterMediaIds.contains(override.mediaId) && override.mediaId in availableMediaIds,
                fallbackUri = group.representativeUri,
                fallbackBox = group.representativeFaceBox
            )
            overrideGroup.copy(
                representativeUri = coverResolution.first,
                representativeFaceBox = coverResolution.second
            )
        }
    }

    /**
     * On API 29 and later the base uri comes from the external volume, before that from the legacy
     * external constant. The id is appended, so id 42 becomes the base uri ending in /42.
     */
    private fun mediaUri(mediaId: Long): String {
        val base = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            android.provider.MediaStore.Images.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL)
        } else {
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        return android.content.ContentUris.withAppendedId(base, mediaId).toString()
    }
}

private const val PEOPLE_REPO_TAG = "PeopleRepository"

/**
 * A place cluster's display name takes precedence over the asset's own place name.
 */
private fun LocalAssetPersonPhotoProjection.toPersonPhotoItem(
    boundingBox: NormalizedFaceBox? = null,
) =
    PersonPhotoItem(
        mediaId = mediaId,
        uri = uri,
        dateTakenMillis = dateTakenMillis,
        width = width,
        height = height,
        placeName = placeClusterDisplayName ?: placeName,
        latitude = latitude,
        longitude = longitude,
        boundingBox = boundingBox,
    )
