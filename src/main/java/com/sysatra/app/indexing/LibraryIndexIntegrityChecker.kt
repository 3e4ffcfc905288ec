/*
 * Checks a snapshot of library counts for three inconsistent post-indexing states. evaluate
 * returns every violation found, and each should helper maps one violation to a repair: clearing
 * the completion marker, rerunning organizing postprocess, or resetting the face index. A library
 * with no photos yields no violations.
 */
package com.sysatra.app.indexing

import com.sysatra.core.common.SceneGroupingFeature

object LibraryIndexIntegrityChecker {
    enum class Violation {
        CompletionMarkerWithoutIndexedRecords,
        IndexedFaceMetadataWithoutLinks,
        IndexedWithoutSceneGrouping,
    }

    data class Snapshot(
        val libraryPhotoCount: Int,
        val visibleIndexedCount: Int,
        val completedMediaCount: Int,
        val personClusterCount: Int,
        val photoFaceLinkCount: Int,
        val burstTaggedCount: Int,
        val indexedAssetsWithFaceCount: Int,
    )

    fun evaluate(snapshot: Snapshot): Set<Violation> {
        if (snapshot.libraryPhotoCount <= 0) return emptySet()
        val violations = mutableSetOf<Violation>()

        if (snapshot.completedMediaCount > 0 && snapshot.visibleIndexedCount == 0) {
            violations += Violation.CompletionMarkerWithoutIndexedRecords
        }

        /**
         * Fully indexed means both the visible indexed count and the completed count reach the
         * photo count. With the feature on and at least the threshold indexed, zero burst tags
         * flags missing scene grouping.
         */
        val fullyIndexed =
            snapshot.visibleIndexedCount >= snapshot.libraryPhotoCount &&
                snapshot.completedMediaCount >= snapshot.libraryPhotoCount
        if (SceneGroupingFeature.isEnabled() &&
            fullyIndexed &&
            snapshot.visibleIndexedCount >= LibraryIndexIntegrityThreshold.minIndexedForSceneGrouping &&
            snapshot.burstTaggedCount == 0
        ) {
            violations += Violation.IndexedWithoutSceneGrouping
        }

        /**
         * Faces were detected on indexed assets, but neither links nor clusters exist; for
         * example, 5 assets with faces, 0 links and 0 clusters.
         */
        if (snapshot.visibleIndexedCount > 0 &&
            snapshot.indexedAssetsWithFaceCount > 0 &&
            snapshot.photoFaceLinkCount == 0 &&
            snapshot.personClusterCount == 0
        ) {
            violations += Violation.IndexedFaceMetadataWithoutLinks
        }

        return violations
    }

    fun shouldClearCompletionMarker(violations: Set<Violation>): Boolean =
        Violation.CompletionMarkerWithoutIndexedRecords in violations

    fun shouldRunOrganizingPostprocess(violations: Set<Violation>): Boolean =
        Violation.IndexedWithoutSceneGrouping in violations

    fun shouldResetFaceIndexAndRescan(violations: Set<Violation>): Boolean =
        Violation.IndexedFaceMetadataWithoutLinks in violations
}
