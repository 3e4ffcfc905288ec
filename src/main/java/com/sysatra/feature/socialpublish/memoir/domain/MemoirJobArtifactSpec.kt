/*
 * Prepares generated longform variants for a memoir job. normalizeVariants checks each variant's
 * image blocks against a pool built from the ordered asset ids. normalizeAndRebindVariants then
 * rewrites their captions from asset facts, so rebinding sees already normalized blocks.
 * expectedCredits gives the credit cost used by the billing decider.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.feature.socialpublish.domain.ArticleImageAsset
import com.sysatra.feature.socialpublish.domain.LongformArticleSpec
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.service.LongformArticlePasteFormatter

/**
 * 记忆图作业成稿相关的纯函数：预期点数、配图块归一与 caption 重绑。
 */
object MemoirJobArtifactSpec {

    /** 图片块的 kind 判别字面量。 */
    const val IMAGE_BLOCK_KIND: String = "image"

    /**
     * 将 variants 的图片块归一后按资产数据重绑 caption。纯函数、无副作用。
     */
    fun normalizeAndRebindVariants(
        variants: List<LongformGenerateVariant>,
        orderedAssetIds: List<String>,
        factsByAssetId: Map<String, MemoirIllustrationCaptionBinder.AssetFacts>,
    ): List<LongformGenerateVariant> =
        normalizeVariants(variants, orderedAssetIds).map { v ->
            v.copy(blocks = MemoirIllustrationCaptionBinder.rebind(v.blocks, factsByAssetId))
        }

    /**
     * 预期消耗点数：首免或 0 张为 0；否则按张数取 [LongformArticleSpec.bundleCredits]，无对应档位时为 0。
     */
    fun expectedCredits(isFirstFree: Boolean, photoCount: Int): Int {
        // A first-free job or a non-positive photo count costs nothing before any bundle lookup. A
        // count with no bundle entry also yields 0.
        if (isFirstFree || photoCount <= 0) return 0
        return LongformArticleSpec.bundleCredits(photoCount) ?: 0
    }

    /**
     * 按 orderedAssetIds 构造合成插图池，供 [LongformArticlePasteFormatter.normalizeImageBlocks]
     * 识别合法配图引用。url 置 null、宽高为 0；顺序即 orderedAssetIds 的顺序。
     */
    fun syntheticImagePool(orderedAssetIds: List<String>): List<ArticleImageAsset> =
        orderedAssetIds.map { id -> ArticleImageAsset(assetId = id, url = null, width = 0, height = 0) }

    /** 用合成插图池归一每个 variant 的图片块。 */
    fun normalizeVariants(
        variants: List<LongformGenerateVariant>,
        orderedAssetIds: List<String>,
    ): List<LongformGenerateVariant> {
        // The pool is built once and shared by all variants, so each is normalized against the
        // same ordered id list.
        val pool = syntheticImagePool(orderedAssetIds)
        return variants.map { v ->
            v.copy(blocks = LongformArticlePasteFormatter.normalizeImageBlocks(v.blocks, pool))
        }
    }
}
