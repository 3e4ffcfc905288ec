/*
 * Builds the refinement payload sent to the backend, either from a batch of directions or from one
 * anchored body. The kind field comes from SocialCaptionRefinePayloadSpec, and the anchor fields
 * stay null in batch mode.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 发后端的微调载荷 */
@Serializable
data class SocialCaptionRefinePayload(
    val kind: String,
    @SerialName("direction_ids") val directionIDs: List<String>,
    @SerialName("anchor_body_id") val anchorBodyID: String? = null,
    @SerialName("anchor_body_text") val anchorBodyText: String? = null,
) {
    companion object {
        /**
         * Returns null for an empty list, so no batch payload carries zero directions.
         */
        fun build(from: List<SocialCaptionRefineDirection>): SocialCaptionRefinePayload? {
            if (from.isEmpty()) return null
            return SocialCaptionRefinePayload(
                kind = SocialCaptionRefinePayloadSpec.BATCH_DIRECTION_KIND,
                directionIDs = from.map { it.wireValue },
            )
        }

        fun build(anchored: SocialCaptionAnchoredRefine): SocialCaptionRefinePayload? {
            // Only empty body text yields null; the anchored directions may still be empty.
            if (anchored.bodyText.isEmpty()) return null
            return SocialCaptionRefinePayload(
                kind = SocialCaptionRefinePayloadSpec.SINGLE_ANCHOR_KIND,
                directionIDs = anchored.directions.map { it.wireValue },
                anchorBodyID = anchored.bodyID,
                anchorBodyText = anchored.bodyText,
            )
        }

        fun build(forOptions: SocialCaptionGenerationOptions): SocialCaptionRefinePayload? {
            // A non-empty anchored body takes precedence; otherwise falls back to the batch
            // directions, returning null when there are none.
            forOptions.anchoredRefine?.takeIf { it.bodyText.isNotEmpty() }?.let { return build(it) }
            return build(forOptions.refineDirections)
        }
    }
}
