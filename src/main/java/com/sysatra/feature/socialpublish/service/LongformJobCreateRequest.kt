/*
 * Holds the parameters for creating a longform job as one kotlinx.serialization data class,
 * mapping each property to a snake_case JSON key. The caller supplies an ordered list of asset
 * refs, per-image slots, the batch context and length and credit targets, plus optional style and
 * memoir hints.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults are required when decoding. Under the default Json settings,
 * defaults are not encoded, so an empty assetIds or a null optional field is left out of the
 * output.
 */
@Serializable
data class LongformJobCreateRequest(
    @SerialName("draft_token") val draftToken: String,
    @SerialName("ordered_asset_refs") val orderedAssetRefs: List<String>,
    @SerialName("asset_ids") val assetIds: List<String> = emptyList(),
    @SerialName("image_count") val imageCount: Int,
    @SerialName("expected_credits") val expectedCredits: Int,
    @SerialName("target_text_length") val targetTextLength: Int,
    @SerialName("target_preset") val targetPreset: String,
    val topic: String,
    @SerialName("image_slots") val imageSlots: List<CaptionJobImageSlot>,
    @SerialName("batch_context") val batchContext: PhotoBatchCaptionContext,
    @SerialName("style_profile_tone_only") val styleProfileToneOnly: String? = null,
    @SerialName("negative_style_constraints") val negativeStyleConstraints: List<String>? = null,
    val memoir: LongformMemoirContext? = null,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("local_draft_id") val localDraftId: String? = null,
)
