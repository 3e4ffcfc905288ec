/*
 * Stores a serializable snapshot of a caption generation pack, with options, archetype and
 * platform kept as plain Int, Boolean and String fields for persistence. The secondary constructor
 * builds this snapshot from a CaptionV2GenerationPack.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.CaptionBodyVariantV2
import com.sysatra.feature.socialpublish.domain.CaptionV2GenerationPack
import kotlinx.serialization.Serializable

/**
 * When decoding, only generationId and the four non-list fields are required; the four lists fall
 * back to empty when absent.
 */
@Serializable
data class PersistedCaptionV2Pack(
    val generationId: String,
    val titles: List<String> = emptyList(),
    val bodies: List<CaptionBodyVariantV2> = emptyList(),
    val hashtags: List<String> = emptyList(),
    val flaggedTerms: List<String> = emptyList(),
    val targetBodyLengthRaw: Int,
    val effectiveArchetypeRaw: String,
    val captionEnhancement: Boolean,
    val generatedAtPlatformRaw: String,
) {
    /**
     * The target body length is stored as its chars count, and archetype and platform as their
     * wireValue strings.
     */
    constructor(pack: CaptionV2GenerationPack) : this(
        generationId = pack.generationId,
        titles = pack.titles,
        bodies = pack.bodies,
        hashtags = pack.hashtags,
        flaggedTerms = pack.flaggedTerms,
        targetBodyLengthRaw = pack.optionsSnapshot.targetBodyLength.chars,
        effectiveArchetypeRaw = pack.effectiveArchetype.wireValue,
        captionEnhancement = pack.optionsSnapshot.captionEnhancement,
        generatedAtPlatformRaw = pack.generatedAtPlatform.wireValue,
    )
}
