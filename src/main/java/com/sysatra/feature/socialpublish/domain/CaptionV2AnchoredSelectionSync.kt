package com.sysatra.feature.socialpublish.domain

/**
 * 锚定微调与 composite 选区在「换批 / 正文文案变化」时的对齐规则。
 */
object CaptionV2AnchoredSelectionSync {

    /**
     * 在当前批 [bodies] 与 [quotes] 上同步 [options] 的 anchoredRefine.bodyText，或在必要时清空 anchoredRefine。
     */
    fun syncingAnchoredText(
        options: SocialCaptionGenerationOptions,
        bodies: List<CaptionBodyVariantV2>,
        quotes: List<CaptionQuoteMatch> = emptyList(),
    ): SocialCaptionGenerationOptions {
        val ar = options.anchoredRefine ?: return options
        when (ar.source) {
            SocialCaptionAnchorSource.BODY -> {
                // A BODY anchor whose id is absent from the current bodies is cleared.
                val still = bodies.find { it.id == ar.bodyID } ?: return options.copy(anchoredRefine = null)
                if (still.text == ar.bodyText) return options
                return options.copy(anchoredRefine = ar.copy(bodyText = still.text))
            }
            SocialCaptionAnchorSource.QUOTE -> {
                // Unlike BODY, a QUOTE anchor missing from quotes is kept unchanged. Since quotes
                // defaults to empty, omitting it never clears a quote anchor.
                val m = quotes.find { it.id == ar.bodyID } ?: return options
                if (m.text == ar.bodyText) return options
                return options.copy(anchoredRefine = ar.copy(bodyText = m.text))
            }
        }
    }

    data class AdoptedSelection(
        val composite: CaptionV2CompositeSelection,
        val selectedQuoteId: String?,
    )

    /**
     * 「采用微调」成功后：按 anchored 的来源把选区落到刚生成的第 [newBatchIndex] 批与对应条目。
     * - [SocialCaptionAnchorSource.BODY]：[bodyRef] 指向该批 [bodies] 中 `id == bodyID` 的行；[selectedQuoteId] 清空。
     * - [SocialCaptionAnchorSource.QUOTE]：[bodyRef] 清空；[selectedQuoteId] 为 bodyID（锚定 id 即灵感 id）。
     * - 锚定的身体/金句在新批/新引用列表中找不到时：保留 [composite] 与 [selectedQuoteId] 原样。
     * - 未传 [anchored] 时：保持 [composite] 与 [selectedQuoteId] 不变。
     */
    fun adoptingNewBatch(
        composite: CaptionV2CompositeSelection,
        selectedQuoteId: String?,
        anchored: SocialCaptionAnchoredRefine?,
        newBatchIndex: Int,
        bodies: List<CaptionBodyVariantV2>,
        quotes: List<CaptionQuoteMatch>,
    ): AdoptedSelection {
        val a = anchored ?: return AdoptedSelection(composite, selectedQuoteId)
        return when (a.source) {
            SocialCaptionAnchorSource.BODY -> {
                // The second bodyRef value is the index within the new batch's bodies. For
                // example, an anchored body at position 2 of batch 5 gives CaptionV2PickRef(5, 2).
                val i = bodies.indexOfFirst { it.id == a.bodyID }
                if (i < 0) {
                    AdoptedSelection(composite, selectedQuoteId)
                } else {
                    // A body pick and a quote selection exclude each other: this branch clears
                    // selectedQuoteId, and the QUOTE branch clears bodyRef.
                    AdoptedSelection(
                        composite = composite.copy(bodyRef = CaptionV2PickRef(newBatchIndex, i)),
                        selectedQuoteId = null,
                    )
                }
            }
            SocialCaptionAnchorSource.QUOTE -> {
                if (quotes.none { it.id == a.bodyID }) {
                    AdoptedSelection(composite, selectedQuoteId)
                } else {
                    AdoptedSelection(
                        composite = composite.copy(bodyRef = null),
                        selectedQuoteId = a.bodyID,
                    )
                }
            }
        }
    }
}
