/*
 * Chooses one of three face-index actions for a stored asset. The checks run in order, so a video
 * is skipped before FaceIndexConfig is asked anything, and detection is the fallback when no skip
 * or version bump applies.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetEntity

object IndexFacePostProcessPolicy {
    enum class Action {
        Skip,
        BumpVersion,
        Detect,
    }

    fun action(entity: LocalAssetEntity): Action =
        when {
            PhotoContentKind.fromRaw(entity.contentKindRaw) == PhotoContentKind.Video -> Action.Skip
            !FaceIndexConfig.needsFaceIndex(entity) -> Action.Skip
            FaceIndexConfig.canBumpZeroFaceVersionWithoutDetect(entity) -> Action.BumpVersion
            else -> Action.Detect
        }
}
