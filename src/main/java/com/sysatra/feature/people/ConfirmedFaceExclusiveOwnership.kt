/*
 * Finds faces in clusters with a different name that sit on the same media at the same spot as a
 * confirmed face. evictions skips faces in the kept clusters, faces with no effective name, and
 * faces whose name matches the kept name ignoring case. It then tests each remaining face against
 * the confirmed boxes on that media with isSameFace. isSameFace accepts near-identical boxes
 * first, then falls back to intersection over union. Results hold each cluster and media pair
 * once, in first-seen order.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.PersonDisplayName
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object ConfirmedFaceExclusiveOwnership {
    data class FaceKey(
        val mediaId: Long,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    )

    data class NamedFace(
        val clusterId: String,
        val displayName: String,
        val mediaId: Long,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    )

    data class Eviction(
        val clusterId: String,
        val mediaId: Long,
    )

    /**
     * Finds faces in clusters named differently from [keepDisplayName] (and not in [keepClusterIds])
     * that sit on the same media at the same spot as a [confirmed] face, so they can be removed there.
     */
    fun evictions(
        confirmed: List<FaceKey>,
        namedFaces: List<NamedFace>,
        keepClusterIds: Set<String>,
        keepDisplayName: String,
    ): List<Eviction> {
        /**
         * A keep name with no effective form yields no evictions, and lowercasing both sides makes
         * the name match ignore case.
         */
        val keepName = PersonDisplayName.effective(keepDisplayName)?.lowercase() ?: return emptyList()
        val excluded = keepClusterIds.filter { it.isNotBlank() }.toSet()
        /**
         * Blank ids are dropped first, so a set of only blanks counts as empty and nothing is
         * evicted.
         */
        if (excluded.isEmpty() || confirmed.isEmpty()) return emptyList()
        /**
         * A linked set stores a cluster and media pair once, for example two matching faces of one
         * cluster in one photo, and keeps first-seen order.
         */
        val out = linkedSetOf<Eviction>()
        for (face in namedFaces) {
            if (face.clusterId in excluded) continue
            val name = PersonDisplayName.effective(face.displayName)?.lowercase() ?: continue
            if (name == keepName) continue
            val overlapsKeep = confirmed.any { kept ->
                kept.mediaId == face.mediaId &&
                    isSameFace(
                        kept.left,
                        kept.top,
                        kept.right,
                        kept.bottom,
                        face.left,
                        face.top,
                        face.right,
                        face.bottom,
                    )
            }
            if (overlapsKeep) {
                out += Eviction(face.clusterId, face.mediaId)
            }
        }
        return out.toList()
    }

    fun isSameFace(
        aLeft: Float,
        aTop: Float,
        aRight: Float,
        aBottom: Float,
        bLeft: Float,
        bTop: Float,
        bRight: Float,
        bBottom: Float,
    ): Boolean {
        if (equalEnough(aLeft, aTop, aRight, aBottom, bLeft, bTop, bRight, bBottom)) return true
        // Example: boxes (0,0,1,1) and (0.5,0,1.5,1) overlap by 0.5 over a union of 1.5, about
        // 0.33, which is below 0.45, so they are different faces.
        return intersectionOverUnion(aLeft, aTop, aRight, aBottom, bLeft, bTop, bRight, bBottom) >= 0.45f
    }

    /**
     * Compares left, top, width and height, each strictly within the tolerance, so two boxes
     * shifted together by less than 0.05 still match.
     */
    private fun equalEnough(
        aLeft: Float,
        aTop: Float,
        aRight: Float,
        aBottom: Float,
        bLeft: Float,
        bTop: Float,
        bRight: Float,
        bBottom: Float,
        tolerance: Float = 0.05f,
    ): Boolean =
        abs(aLeft - bLeft) < tolerance &&
            abs(aTop - bTop) < tolerance &&
            abs((aRight - aLeft) - (bRight - bLeft)) < tolerance &&
            abs((aBottom - aTop) - (bBottom - bTop)) < tolerance

    private fun intersectionOverUnion(
        aLeft: Float,
        aTop: Float,
        aRight: Float,
        aBottom: Float,
        bLeft: Float,
        bTop: Float,
        bRight: Float,
        bBottom: Float,
    ): Float {
        val interLeft = max(aLeft, bLeft)
        val interTop = max(aTop, bTop)
        val interRight = min(aRight, bRight)
        val interBottom = min(aBottom, bBottom)
        val interWidth = interRight - interLeft
        val interHeight = interBottom - interTop
        // Boxes that are disjoint or only touch return zero before any area is computed.
        if (interWidth <= 0f || interHeight <= 0f) return 0f
        val inter = interWidth * interHeight
        val areaA = (aRight - aLeft) * (aBottom - aTop)
        val areaB = (bRight - bLeft) * (bBottom - bTop)
        val union = areaA + areaB - inter
        // Guards the division when degenerate boxes give no positive union.
        if (union <= 0f) return 0f
        return inter / union
    }
}
