/*
 * Groups local assets into exact-duplicate sets and clears old group marks from every record.
 * assignGroups takes the records that have a pHash in ascending mediaId order. Each record not yet
 * claimed becomes a seed and claims the remaining records that pass areExactDuplicates against it.
 * That check requires aspect ratios within 1%, a pHash distance of at most 2 or 3, and a CLIP
 * similarity of at least 0.9 when both embeddings can be compared.
 */
package com.sysatra.app.indexing

import com.sysatra.core.database.DuplicatePairKey
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.ml.mobileclip.ClipEmbeddingBlob
import com.sysatra.ml.mobileclip.ClipEmbeddingMath
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs

@Singleton
class LocalDuplicateGrouper @Inject constructor() {
    fun assignGroups(
        records: List<LocalAssetEntity>,
        excludeBurst: Boolean = true,
        /** [DuplicatePairKey] strings the user rejected. */
        rejectedPairKeys: Set<String> = emptySet(),
    ): List<LocalAssetEntity> {
        // An empty list is returned unchanged.
        if (records.isEmpty()) return records
        val candidates = records
            .filter { it.pHash.isNullOrBlank().not() }
            .sortedBy { it.mediaId }

        // Every record, including those without a pHash, starts with cleared group fields, so
        // stale groupings do not survive. Keying by mediaId keeps only the last record for a
        // repeated id.
        val ungrouped = records.associateBy({ it.mediaId }) { it.copy(duplicateGroupId = null, duplicateRepresentative = false) }.toMutableMap()
        // With fewer than two hashed records, no pair can be compared.
        if (candidates.size < 2) return ungrouped.values.toList()

        val remaining = candidates.map { it.mediaId }.toMutableSet()
        for (seed in candidates) {
            // remove returns false when an earlier seed already claimed this record.
            if (!remaining.remove(seed.mediaId)) continue
            val group = mutableListOf(seed)
            for (other in candidates) {
                if (other.mediaId !in remaining) continue
                // When excludeBurst is set, frames sharing a non-blank burstGroupId are never
                // grouped.
                if (excludeBurst && shareBurstGroup(seed, other)) continue
                // Members are only compared with the seed, never with each other. If A matches B
                // and B matches C but A does not match C, then C stays out of A's group and may
                // seed its own later.
                if (DuplicatePairKey.isRejected(
                        seed.mediaId,
                        other.mediaId,
                        rejectedPairKeys,
                    ) == false && areExactDuplicates(seed, other)
                ) {
                    group.add(other)
                    remaining.remove(other.mediaId)
                }
            }
            if (group.size < 2) continue
            // Candidates are sorted, so the group id is the smallest mediaId in the group. For
            // example, with 5, 7 and 9, the id is "5" and record 5 is the representative.
            val groupId = seed.mediaId.toString()
            for (item in group) {
                ungrouped[item.mediaId] = (ungrouped[item.mediaId] ?: item).copy(
                    duplicateGroupId = groupId,
                    duplicateRepresentative = item.mediaId == seed.mediaId,
                )
            }
        }
        return ungrouped.values.toList()
    }

    private fun shareBurstGroup(a: LocalAssetEntity, b: LocalAssetEntity): Boolean {
        val aId = a.burstGroupId
        if (aId.isNullOrBlank()) return false
        return aId == b.burstGroupId
    }

    /** Conservative exact-duplicate match: aspect ratio + perceptual hash + CLIP cosine above exact-copy floor. */
    internal fun areExactDuplicates(
        left: LocalAssetEntity,
        right: LocalAssetEntity,
    ): Boolean {
        if (left.mediaId == right.mediaId) return false
        if (!aspectRatiosMatch(left.width, left.height, right.width, right.height)) return false

        val hammingDistance = phashHammingDistance(
            left.pHash.orEmpty(),
            right.pHash.orEmpty(),
        )
        // Int.MAX_VALUE from the distance helper means the hashes could not be compared.
        if (hammingDistance == Int.MAX_VALUE) return false
        // Screen captures and documents need a tighter pHash distance of 2.
        val maxHammingDistance = if (isScreenshotLike(left) || isScreenshotLike(right)) {
            2
        } else {
            3
        }
        if (hammingDistance > maxHammingDistance) return false

        val leftEmbedding = left.clipEmbedding?.toFloatArray()
        val rightEmbedding = right.clipEmbedding?.toFloatArray()
        // If an embedding is missing, undecodable or of a different length, the pHash and aspect
        // checks alone decide.
        if (leftEmbedding == null || rightEmbedding == null) return true
        if (rightEmbedding.size != leftEmbedding.size) return true
        // This is cosine similarity. A distance of 0.08 gives 0.92, which passes.
        return (1f - ClipEmbeddingMath.cosineDistance(leftEmbedding, rightEmbedding)) >= 0.9f
    }

    private fun isScreenshotLike(record: LocalAssetEntity): Boolean =
        record.contentKindRaw == "screenCapture" ||
            record.contentKindRaw == "document"

    private fun aspectRatiosMatch(
        widthA: Int,
        heightA: Int,
        widthB: Int,
        heightB: Int,
    ): Boolean {
        // A missing or zero dimension does not block a match.
        if (widthA <= 0 || heightA <= 0 || widthB <= 0 || heightB <= 0) return true
        val ratioA = widthA.toDouble() / heightA.toDouble()
        val ratioB = widthB.toDouble() / heightB.toDouble()
        val scale = maxOf(ratioA, ratioB)
        if (scale <= 0.0) return true
        // The difference is relative to the wider ratio. 4000x3000 against 1333x1000 differs by
        // about 0.00025, so it matches. 16:9 against 4:3 differs by about 0.25, so it does not.
        return abs(ratioA - ratioB) / scale <= 0.01
    }

    private fun ByteArray.toFloatArray(): FloatArray? = ClipEmbeddingBlob.decode(this)
}
