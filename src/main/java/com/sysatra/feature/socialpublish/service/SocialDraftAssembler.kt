/*
 * Turns extracted photo items into an ordered list of image refs plus text digests for a draft.
 * Each item becomes a selection candidate. Refs are then either picked by PhotoSelectionRanker or
 * kept as the user chose them. LayoutDecisionEngine orders the picked refs, and ImageDigestBuilder
 * makes one digest per ordered ref that has a matching item.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.ImageTextDigest
import com.sysatra.feature.socialpublish.domain.LayoutDecisionInput
import com.sysatra.feature.socialpublish.domain.SocialDraftExtractedItem
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.SubjectClass

/**
 * 抽取结果 → [有序配图列表 + 图片摘要] 的装配入口。
 */
object SocialDraftAssembler {

    data class Assembled(
        val orderedRefs: List<String>,
        val digests: List<ImageTextDigest>,
    )

    fun assembleExtracted(
        items: List<SocialDraftExtractedItem>,
        platform: SocialPlatform,
        publishedGroupIds: Set<String> = emptySet(),
        preferredAffinities: Set<SubjectClass> = emptySet(),
        rejectedAffinities: Set<SubjectClass> = emptySet(),
        selectionPolicy: DraftSelectionPolicy = DraftSelectionPolicy.RECOMMEND_FROM_POOL,
    ): Assembled {
        /**
         * A primary subject means at least one face. Low quality means an aesthetic score below
         * 0.35, so 0.30 is flagged and 0.35 is not.
         */
        val candidates = items.map { item ->
            SelectionCandidate(
                ref = item.ref,
                groupId = item.groupId,
                aestheticScore = item.extracted.features.aestheticScore,
                hasPrimarySubject = item.extracted.faceCount > 0,
                isLowQuality = item.extracted.features.aestheticScore < LOW_QUALITY_AESTHETIC_THRESHOLD,
                subjectAffinity = item.extracted.features.subjectAffinity,
                freshnessDays = item.freshnessDays,
            )
        }

        val maxImages = maxImages(platform)
        val selectedRefs = when (selectionPolicy) {
            // The user's refs are kept in their own order when they fit under the cap. Only above
            // it, for example 61 items against 60, does ranking run with the same inputs as the
            // recommend path.
            DraftSelectionPolicy.PRESERVE_USER_SELECTION -> {
                if (items.size <= maxImages) {
                    items.map { it.ref }
                } else {
                    PhotoSelectionRanker.select(
                        candidates = candidates,
                        maxCount = maxImages,
                        publishedGroupIds = publishedGroupIds,
                        preferredAffinities = preferredAffinities,
                        rejectedAffinities = rejectedAffinities,
                    )
                }
            }
            DraftSelectionPolicy.RECOMMEND_FROM_POOL -> {
                PhotoSelectionRanker.select(
                    candidates = candidates,
                    maxCount = maxImages,
                    publishedGroupIds = publishedGroupIds,
                    preferredAffinities = preferredAffinities,
                    rejectedAffinities = rejectedAffinities,
                )
            }
        }

        /**
         * With duplicate refs, associateBy keeps the last item. Selected refs that have no item
         * are skipped.
         */
        val extractedByRef = items.associateBy { it.ref }
        val layoutInputs = selectedRefs.mapNotNull { ref ->
            val item = extractedByRef[ref] ?: return@mapNotNull null
            LayoutDecisionInput(
                ref = ref,
                features = item.extracted.features,
                hasPrimarySubject = item.extracted.faceCount > 0,
            )
        }
        /**
         * An empty layout result falls back to the selection order, so chosen refs are not lost.
         */
        val orderedRefs = LayoutDecisionEngine.resolve(platform, layoutInputs).orderedRefs
            .ifEmpty { selectedRefs }
        /**
         * Digests follow the layout order. Refs without an item are skipped, so this list can be
         * shorter than orderedRefs.
         */
        val digests = orderedRefs.mapNotNull { ref ->
            val item = extractedByRef[ref] ?: return@mapNotNull null
            ImageDigestBuilder.make(item.extracted, item.place)
        }
        return Assembled(orderedRefs = orderedRefs, digests = digests)
    }

    /**
     * The cap is 60 for every platform; the argument is ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun maxImages(platform: SocialPlatform): Int = 60

    const val LOW_QUALITY_AESTHETIC_THRESHOLD = 0.35

    /**
     * RECOMMEND_FROM_POOL, the default, always ranks. PRESERVE_USER_SELECTION ranks only when
     * there are too many items.
     */
    enum class DraftSelectionPolicy {
        RECOMMEND_FROM_POOL,
        PRESERVE_USER_SELECTION,
    }
}
