/*
 * Read-only record of the chosen title variant, body variant and hashtags across batches;
 * toggledHashtag returns a changed copy, and the selection checks compare a stored ref with a
 * batch and variant index.
 */
package com.sysatra.feature.socialpublish.domain

/** 选择状态：[titleRef]/[bodyRef] 指向批次与变体下标；为空表示未选择。 */
data class CaptionV2CompositeSelection(
    val titleRef: CaptionV2PickRef? = null,
    val bodyRef: CaptionV2PickRef? = null,
    val selectedHashtagTexts: List<String> = emptyList(),
) {
    fun toggledHashtag(tag: String): CaptionV2CompositeSelection {
        val next = selectedHashtagTexts.toMutableList()
        // Adds a missing tag at the end or removes one existing occurrence, so two toggles of the
        // same tag restore membership.
        if (next.contains(tag)) next.remove(tag) else next.add(tag)
        return copy(selectedHashtagTexts = next)
    }

    fun isTitleSelected(batchIndex: Int, variantIndex: Int): Boolean {
        val r = titleRef ?: return false
        return r.batchIndex == batchIndex && r.variantIndex == variantIndex
    }

    fun isBodySelected(batchIndex: Int, variantIndex: Int, selectedQuoteId: String?): Boolean {
        // A non-empty quote id suppresses every body match.
        if (!selectedQuoteId.isNullOrEmpty()) return false
        val r = bodyRef ?: return false
        return r.batchIndex == batchIndex && r.variantIndex == variantIndex
    }

    companion object {
        /**
         * Each ref points at variant 0 of this batch only when that list is non-empty.
         */
        fun defaults(
            batchIndex: Int,
            pack: CaptionV2GenerationPack,
            defaultHashtagCount: Int,
        ): CaptionV2CompositeSelection = CaptionV2CompositeSelection(
            titleRef = if (pack.titles.isNotEmpty()) CaptionV2PickRef(batchIndex, 0) else null,
            bodyRef = if (pack.bodies.isNotEmpty()) CaptionV2PickRef(batchIndex, 0) else null,
            selectedHashtagTexts = pack.hashtags.take(defaultHashtagCount),
        )
    }
}
