package com.sysatra.app.indexing

import android.graphics.Bitmap
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.people.ClusterMergeService
import com.sysatra.feature.people.PersonCentroidCache
import com.sysatra.feature.people.PersonClusterMutationEpoch
import com.sysatra.feature.shared.FamilySharedPersonCatalog
import com.sysatra.feature.shared.PersonTagPublisher
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec
import com.sysatra.ml.mobilefacenet.SFaceEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Detects the faces of one photo, assigns each to a person cluster through [PersonFaceClusterer]
 * and stores the photo's face links. Between [beginMemberSession] and [endMemberSession] the
 * clusters' member embeddings stay in memory, so a batch of photos loads them once.
 */
@Singleton
class PhotoFaceIndexer @Inject constructor(
    private val database: SysaTraDatabase,
    private val faceDetectionService: FaceDetectionService,
    private val faceEncoder: SFaceEncoder,
    private val clusterMergeService: ClusterMergeService,
    private val mutationEpoch: PersonClusterMutationEpoch,
    private val personTagPublisher: PersonTagPublisher,
    private val tokenStore: AuthTokenStore,
    private val centroidCache: PersonCentroidCache,
    private val familySharedCatalog: FamilySharedPersonCatalog,
    private val continuityPreparer: FaceContinuityPreparer,
) {
    private val clusterDao = database.personClusterDao()
    private val faceDao = database.photoFaceDao()

    /** Cluster assignment and link writes run one photo at a time. */
    private val assignLock = Mutex()
    private var sessionMembers: MutableMap<String, MutableList<PersonFaceClusterer.ClusterMember>>? = null

    /** Set when a session changed links; the tag publish then runs once at its end. */
    private var sessionChanged = false

    fun isEncoderLoaded(): Boolean = faceEncoder.isLoaded()

    suspend fun beginMemberSession() = assignLock.withLock {
        sessionMembers = loadMembers()
        sessionChanged = false
    }

    suspend fun endMemberSession() {
        val changed = assignLock.withLock {
            sessionMembers = null
            sessionChanged.also { sessionChanged = false }
        }
        if (changed) publishAfterMutation()
    }

    /**
     * Returns the number of faces found, or null when nothing was indexed: the encoder is not
     * loaded, or [mayDeferAssign] is set and continuity assignment is not allowed yet. A null
     * [bitmap] (a folded asset) stores no faces and counts 0. Without [force], an asset already at
     * the current face index version keeps its stored count.
     */
    suspend fun indexPhoto(
        mediaId: Long,
        bitmap: Bitmap?,
        asset: LocalAssetEntity?,
        highResolutionBitmapProvider: (suspend () -> Bitmap?)? = null,
        mayDeferAssign: Boolean = false,
        force: Boolean = false,
        largeScan: Boolean = false,
    ): Int? {
        if (bitmap == null) {
            assignLock.withLock {
                sessionMembers?.values?.forEach { list -> list.removeAll { it.mediaId == mediaId } }
                replaceLinks(mediaId, emptyList(), emptyList(), 1f, 1f)
            }
            return 0
        }
        if (!faceEncoder.isLoaded()) return null
        if (!force && asset != null && asset.faceCount >= 0 && asset.faceIndexVersion >= FACE_INDEX_VERSION) {
            return asset.faceCount
        }
        if (mayDeferAssign && !continuityPreparer.assignmentAllowed()) return null
        val faces = faceDetectionService.detectFacesForClustering(
            bitmap = bitmap,
            highResProvider = highResolutionBitmapProvider,
            preferAccurate = largeScan,
        )
        val familyHints = if (faces.isEmpty()) emptyList() else centroidCache.entries()
        val dismissedHintIds = if (faces.isEmpty()) emptySet() else familySharedCatalog.allDismissedPersonIds()
        val references = if (faces.isEmpty()) emptyMap() else continuityReferences()
        assignLock.withLock {
            val existing = clusterDao.getAll()
            val members = sessionMembers ?: loadMembers()
            // Re-indexing replaces this photo's faces, so its earlier members are not matched.
            members.values.forEach { list -> list.removeAll { it.mediaId == mediaId } }
            val result = PersonFaceClusterer.assignFaces(
                faces = faces,
                existing = existing,
                membersByClusterId = members,
                currentMediaId = mediaId,
                familyHints = familyHints,
                dismissedFamilyHintPersonIds = dismissedHintIds,
                continuityReferences = references,
            )
            val persisted = existing.associateBy { it.clusterId }
            for (proposed in result.clustersToUpsert) {
                clusterDao.upsert(PersonFaceClusterer.mergePersistedNaming(proposed, persisted[proposed.clusterId]))
            }
            replaceLinks(mediaId, faces, result.clusterIds, bitmap.width.toFloat(), bitmap.height.toFloat())
            sessionMembers?.let { session ->
                faces.zip(result.clusterIds).forEach { (face, clusterId) ->
                    session.getOrPut(clusterId) { mutableListOf() } +=
                        PersonFaceClusterer.ClusterMember(mediaId, face.embedding, face.qualityScore)
                }
            }
        }
        return faces.size
    }

    /** Sets every cluster's faceCount to its number of stored links. */
    suspend fun reconcileClusterFaceCounts() {
        val counts = faceDao.countLinksByCluster().associate { it.clusterId to it.linkCount }
        var changed = false
        for (cluster in clusterDao.getAll()) {
            val count = counts[cluster.clusterId] ?: 0
            if (cluster.faceCount != count) {
                clusterDao.updateFaceCount(cluster.clusterId, count)
                changed = true
            }
        }
        if (changed) mutationEpoch.bump()
    }

    /**
     * Merges visible clusters that nobody named or confirmed when they are the same person: the
     * best cross-cluster similarity reaches [SEED_MERGE_BEST], every member reaches the other side
     * at [SEED_MERGE_WEAKEST], and both hold a face good enough to anchor a name. Each smaller
     * cluster folds into the largest one it links to.
     */
    suspend fun runSeedClusterPass() {
        val clusters = clusterDao.getVisible().filter {
            it.faceCount > 0 && !it.userConfirmed && !PersonDisplayName.isNamed(it.displayName)
        }
        if (clusters.size < 2) return
        val members = clusters.associate { it.clusterId to membersOf(it.clusterId) }
        val folded = mutableSetOf<String>()
        for ((index, target) in clusters.withIndex()) {
            if (target.clusterId in folded) continue
            val targetMembers = members[target.clusterId].orEmpty()
            if (!PersonFaceClusterer.hasNamingAnchor(targetMembers)) continue
            for (source in clusters.drop(index + 1)) {
                if (source.clusterId in folded) continue
                val sourceMembers = members[source.clusterId].orEmpty()
                if (!PersonFaceClusterer.hasNamingAnchor(sourceMembers)) continue
                val a = targetMembers.map { it.embedding }
                val b = sourceMembers.map { it.embedding }
                if (PersonFaceClusterer.crossClusterBest(a, b) < SEED_MERGE_BEST) continue
                if (PersonFaceClusterer.crossClusterWeakest(a, b) < SEED_MERGE_WEAKEST) continue
                if (clusterMergeService.mergeClusters(source.clusterId, target.clusterId)) {
                    folded += source.clusterId
                }
            }
        }
        if (folded.isNotEmpty()) publishAfterMutation()
    }

    private suspend fun replaceLinks(
        mediaId: Long,
        faces: List<DetectedFace>,
        clusterIds: List<String>,
        imageWidth: Float,
        imageHeight: Float,
    ) {
        val previous = faceDao.getByMediaId(mediaId)
        if (previous.isEmpty() && faces.isEmpty()) return
        val links = PhotoFaceLinkBuilder.collapseSameClusterLinks(
            faces.zip(clusterIds) { face, clusterId ->
                PhotoFaceLinkBuilder.build(mediaId, clusterId, face, imageWidth, imageHeight)
            },
        )
        faceDao.deleteByMediaIds(listOf(mediaId))
        if (links.isNotEmpty()) faceDao.upsertAll(links)
        mutationEpoch.bump()
        if (sessionMembers != null) {
            sessionChanged = true
        } else {
            publishAfterMutation()
        }
    }

    private suspend fun publishAfterMutation() {
        val familyId = tokenStore.getFamily()?.id?.takeIf { it.isNotBlank() } ?: return
        personTagPublisher.enqueueOwnedFamilyAlbumsAfterLocalMutation(familyId)
    }

    private suspend fun loadMembers(): MutableMap<String, MutableList<PersonFaceClusterer.ClusterMember>> =
        clusterDao.getAll().associateTo(mutableMapOf()) { it.clusterId to membersOf(it.clusterId).toMutableList() }

    private suspend fun membersOf(clusterId: String): List<PersonFaceClusterer.ClusterMember> =
        faceDao.getByClusterId(clusterId).mapNotNull { face ->
            val embedding = FaceEmbeddingCodec.fromBytes(face.embedding) ?: return@mapNotNull null
            PersonFaceClusterer.ClusterMember(face.mediaId, embedding, face.qualityScore)
        }

    /** S-Face references by cluster; attempt placeholders carry no embedding and drop out. */
    private suspend fun continuityReferences(): Map<String, List<FloatArray>> =
        database.personSFaceReferenceDao().getAll()
            .mapNotNull { row -> FaceEmbeddingCodec.fromBytes(row.embedding)?.let { row.clusterId to it } }
            .groupBy({ it.first }, { it.second })

    private companion object {
        /** The face index version IndexBatchFaceTagger writes for processed assets. */
        const val FACE_INDEX_VERSION = 7
        const val SEED_MERGE_BEST = 0.45f
        const val SEED_MERGE_WEAKEST = 0.18f
    }
}
