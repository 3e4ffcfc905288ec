/*
 * Prepares S-Face reference embeddings for legacy face clusters, handling one cluster per call to
 * prepareChunk. A cluster is pending when legacyClusterCounts lists it and attemptedClusterIds
 * does not. assignmentAllowed is true only once that pending list is empty. Each productive call
 * upserts reference rows, either encoded faces or placeholder attempts, so callers keep calling
 * prepareChunk until it returns false.
 */
package com.sysatra.app.indexing

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.database.PersonSFaceReferenceEntity
import com.sysatra.core.database.getByIdsSafe
import com.sysatra.feature.timeline.classifier.ClassificationBitmapLoader
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec
import com.sysatra.ml.mobilefacenet.SFaceEncoder

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Fills S-Face references for legacy face clusters. Assignment is allowed only once
 * every pending cluster has been attempted.
 */
@Singleton
class FaceContinuityPreparer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
    private val faceEncoder: SFaceEncoder,
    private val faceDetectionService: FaceDetectionService,
) {
    /**
     * Recomputes the pending list from the database on every call, with no caching.
     */
    suspend fun assignmentAllowed(): Boolean = pendingClusterIds().isEmpty()

    /** Processes pending clusters step by step. Returns false when there is nothing to do. */
    suspend fun prepareChunk(): Boolean {
        // An unloaded encoder returns false, the same result as having nothing left to do.
        if (!faceEncoder.isLoaded()) return false
        val pending = pendingClusterIds()
        if (pending.isEmpty()) return false
        val clusterDao = database.personClusterDao()
        // Pending ids with no matching cluster row are excluded from the hidden filter and rank
        // lowest in the target ordering below.
        val clusters = clusterDao.getByIdsSafe(pending).associateBy { it.clusterId }
        val hiddenUnnamed = pending.filter { id ->
            val cluster = clusters[id] ?: return@filter false
            cluster.isHidden &&
                !PersonDisplayName.isNamed(cluster.displayName) &&
                !cluster.userConfirmed
        }
        // Hidden clusters without a name or confirmation are marked as attempted and skipped.
        if (hiddenUnnamed.isNotEmpty()) {
            database.personSFaceReferenceDao().upsertAll(hiddenUnnamed.map { emptyAttempt(it) })
            Log.i(TAG, "continuity skip unnamed hidden count=${hiddenUnnamed.size}")
            // All hidden, unnamed, unconfirmed clusters are marked in one batch without encoding,
            // and the next call moves on to the remaining clusters.
            return true
        }
        // Named or confirmed clusters rank first, then clusters with more faces. For example, a
        // named cluster with 3 faces beats an unnamed one with 50. On ties, the earliest id in
        // pending order is kept.
        val targetClusterId = pending.maxWithOrNull(
            compareBy<String> { id ->
                val c = clusters[id] ?: return@compareBy 0
                if (PersonDisplayName.isNamed(c.displayName) || c.userConfirmed) 1 else 0
            }.thenBy { clusters[it]?.faceCount ?: 0 },
        ) ?: return false

        val faces = database.photoFaceDao().legacyFaces(
            targetClusterId,
            2048,
        )
        val candidates = faces.map {
            FaceContinuity.LegacyFaceCandidate(it.mediaId, it.qualityScore, it.boundingBox())
        }
        val representatives = FaceContinuity.selectRepresentatives(candidates)
        // With fewer than two representatives, a placeholder attempt is written so the cluster
        // drops out of the pending list.
        if (representatives.size < 2) {
            database.personSFaceReferenceDao().upsertAll(listOf(emptyAttempt(targetClusterId)))
            Log.i(TAG, "continuity cluster=$targetClusterId representatives=${representatives.size}")
            return true
        }
        val rows = mutableListOf<PersonSFaceReferenceEntity>()
        for (pick in representatives) {
            // Any throwable from one representative discards only that pick, and the loop
            // continues with the rest.
            val embedding = try {
                encodeRepresentative(targetClusterId, pick)
            } catch (_: Throwable) {
                null
            }
            if (embedding != null) {
                rows += PersonSFaceReferenceEntity(
                    targetClusterId,
                    pick.mediaId,
                    FaceEmbeddingCodec.toBytes(embedding),
                )
            }
        }
        // If no representative encoded, a placeholder is written instead, so the cluster still
        // counts as attempted.
        database.personSFaceReferenceDao().upsertAll(
            rows.ifEmpty { listOf(emptyAttempt(targetClusterId)) },
        )
        Log.i(TAG, "continuity cluster=$targetClusterId encoded=${rows.size}")
        return true
    }

    private suspend fun encodeRepresentative(
        clusterId: String,
        pick: FaceContinuity.LegacyFaceCandidate,
    ): FloatArray? {
        // A missing asset or an undecodable image yields null, the same as a failed encoding.
        val asset = database.localAssetDao().getById(pick.mediaId) ?: return null
        val bitmap = ClassificationBitmapLoader.decodeUri(
            context.contentResolver,
            Uri.parse(asset.uri),
            2048,
            Bitmap.Config.ARGB_8888,
        ) ?: return null
        // The finally block recycles the decoded bitmap whether encoding returns a value, returns
        // null or throws.
        return try {
            val result = faceDetectionService.encodeAnchoredFace(bitmap, pick.box)
            if (result == null) {
                Log.i(TAG, "continuity cluster=$clusterId media=${pick.mediaId} no overlap")
            }
            result
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    private suspend fun pendingClusterIds(): List<String> {
        // Converted to a set so that each membership check in the filter below is a hash lookup.
        val attempted = database.personSFaceReferenceDao().attemptedClusterIds().toSet()
        return database.photoFaceDao()
            .legacyClusterCounts(
                2048,
                2,
            )
            .map { it.clusterId }
            .filter { it !in attempted }
    }

    /**
     * The placeholder uses media id -1 and a single-byte payload instead of a real media id and an
     * encoded embedding.
     */
    private fun emptyAttempt(clusterId: String) = PersonSFaceReferenceEntity(
        clusterId,
        -1L,
        byteArrayOf(0),
    )

    private companion object {
        const val TAG = "FaceContinuity"
    }
}
