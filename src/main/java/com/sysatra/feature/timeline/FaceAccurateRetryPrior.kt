package com.sysatra.feature.timeline

import com.sysatra.feature.timeline.classifier.PhotoContentSceneLabels

/**
 * Pure prior for the accurate-face retry.
 * Returns whether a non-folded photo should receive an accurate-face retry,
 * based on its content kind and stored vision top labels.
 */
object FaceAccurateRetryPrior {

    enum class Decision {
        Skip,
        Retry,
        /** No stored labels were decoded; a live label hint is needed for a final decision. */
        NeedLiveHint
    }

    fun decision(
        shouldFold: Boolean,
        contentKindRaw: String?,
        visionTopLabelsJson: String?
    ): Decision {
        // Folded photos and excluded kinds stop here, before any labels are decoded.
        if (!contentKindAllowsRetry(shouldFold, contentKindRaw)) return Decision.Skip
        // Physical reprints retry whatever their labels say.
        if (alwaysRetryKind(contentKindRaw)) return Decision.Retry
        val labelIDs = VisionTopLabelsDecoder.decodeIDs(visionTopLabelsJson)
        // No decoded labels defers the choice to a live hint instead of skipping.
        if (labelIDs.isEmpty()) return Decision.NeedLiveHint
        // One people-scene label is enough to retry.
        return if (labelIDs.any { PhotoContentSceneLabels.isPeopleSceneIdentifier(it) }) {
            Decision.Retry
        } else {
            Decision.Skip
        }
    }

    fun contentKindAllowsRetry(shouldFold: Boolean, contentKindRaw: String?): Boolean {
        if (shouldFold) return false
        // The when has no else, so a new PhotoContentKind must be placed in one of these lists
        // before this compiles.
        return when (PhotoContentKind.fromRaw(contentKindRaw)) {
            PhotoContentKind.MemoryPhoto,
            PhotoContentKind.Unknown,
            PhotoContentKind.PhysicalReprint -> true
            PhotoContentKind.Document,
            PhotoContentKind.IdentityDoc,
            PhotoContentKind.PaymentCard,
            PhotoContentKind.MarkedUp,
            PhotoContentKind.ExportThumbnail,
            PhotoContentKind.ForensicRecord,
            PhotoContentKind.Receipt,
            PhotoContentKind.ScreenCapture,
            PhotoContentKind.UtilityShot,
            PhotoContentKind.Video -> false
        }
    }

    fun alwaysRetryKind(contentKindRaw: String?): Boolean =
        PhotoContentKind.fromRaw(contentKindRaw) == PhotoContentKind.PhysicalReprint
}
