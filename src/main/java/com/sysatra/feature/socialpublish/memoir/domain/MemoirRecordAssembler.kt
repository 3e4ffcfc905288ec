/*
 * Turns one generated longform variant and the job's ordered photo refs into a flat Snapshot
 * record. captionFacts builds per-asset caption facts that callers can pass in Input. snapshot
 * maps refs to asset ids, realigns the variant against them, picks a cover ref and serializes the
 * blocks to JSON.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.feature.socialpublish.domain.ArticleBlock
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Pure assembly for memoir: bind orchestrator variant to job refs ([MemoirJobArtifactSpec]) and map to [Snapshot].
 */
object MemoirRecordAssembler {

    /**
     * orderedRefs sets the asset order used for rebinding and is also copied into
     * orderedPhotoRefs.
     */
    data class Input(
        val sourceJobId: String,
        val variant: LongformGenerateVariant,
        val orderedRefs: List<String>,
        val coverRefOverride: String? = null,
        val selectedYears: List<Int>,
        val style: String,
        val lengthPreset: String,
        val photoCap: Int?,
        val billingMode: String,
        val creditsCharged: Int,
        val captionFactsByAssetId: Map<String, MemoirIllustrationCaptionBinder.AssetFacts> = emptyMap(),
    )

    /** Per-ref place and capture-time metadata used for illustration captions. */
    data class PlaceCaption(
        val locationLabel: String?,
        val countryLabel: String?,
        val takenAtMillis: Long?,
    )

    /**
     * Facts are keyed by asset id, not ref. Refs missing from placeByRef still get an entry with
     * all facts null. If two refs yield the same asset id, the later ref's facts win.
     */
    fun captionFacts(
        orderedRefs: List<String>,
        placeByRef: Map<String, PlaceCaption>,
    ): Map<String, MemoirIllustrationCaptionBinder.AssetFacts> =
        orderedRefs.associate { ref ->
            val asset = LongformArticleOrchestrator.assetIdForRef(ref)
            val p = placeByRef[ref]
            /**
             * Capture time becomes a year-month display string, and a null time stays null.
             */
            asset to MemoirIllustrationCaptionBinder.AssetFacts(
                p?.locationLabel,
                p?.countryLabel,
                p?.takenAtMillis?.let { MemoirIllustrationCaptionBinder.formatYearMonthDisplay(it) },
            )
        }

    fun snapshot(from: Input): Snapshot {
        val assets = from.orderedRefs.map { LongformArticleOrchestrator.assetIdForRef(it) }
        // Only one variant is passed in. If the result is empty, the next step keeps the unaligned
        // input variant.
        val aligned = MemoirJobArtifactSpec.normalizeAndRebindVariants(
            listOf(from.variant),
            assets,
            from.captionFactsByAssetId,
        )
        val v = aligned.firstOrNull() ?: from.variant
        // Maps asset ids back to refs so the cover can be stored as a ref. If asset ids repeat,
        // the last ref wins.
        val assetToRef = assets.zip(from.orderedRefs).toMap()
        // An empty override counts as absent. An image asset not among the ordered assets misses
        // the lookup. With no refs, coverRef is the empty string.
        val firstImageAsset = v.blocks.firstOrNull { it.kind == "image" }?.imageAssetId
        // Explicit override wins, then the first image block's ref, then the first ordered ref.
        val coverRef = from.coverRefOverride?.takeIf { it.isNotEmpty() }
            ?: firstImageAsset?.let { assetToRef[it] }
            ?: from.orderedRefs.firstOrNull()
            ?: ""
        // encodeDefaults writes block fields that hold default values into blocksJson too.
        val json = Json { encodeDefaults = true }
        return Snapshot(
            sourceJobId = from.sourceJobId,
            variantId = v.id,
            title = v.title,
            coverRef = coverRef,
            style = from.style,
            lengthPreset = from.lengthPreset,
            billingMode = from.billingMode,
            creditsCharged = from.creditsCharged,
            selectedYears = from.selectedYears,
            orderedPhotoRefs = from.orderedRefs,
            blocksJson = json.encodeToString(ListSerializer(ArticleBlock.serializer()), v.blocks),
            photoCap = from.photoCap,
        )
    }

    /**
     * Blocks are stored as a JSON string, not as typed objects.
     */
    data class Snapshot(
        val sourceJobId: String,
        val variantId: String,
        val title: String,
        val coverRef: String,
        val style: String,
        val lengthPreset: String,
        val billingMode: String,
        val creditsCharged: Int,
        val selectedYears: List<Int>,
        val orderedPhotoRefs: List<String>,
        val blocksJson: String,
        val photoCap: Int?,
    )
}
