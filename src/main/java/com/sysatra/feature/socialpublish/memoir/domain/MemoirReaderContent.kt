/*
 * Turns an entry's stored block JSON into reader blocks. It decodes the JSON, then rebinds image
 * captions using facts derived from refs and places. refByAssetId maps asset ids back to refs, and
 * the last ref wins if two share an id.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.feature.socialpublish.domain.ArticleBlock
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 把一条 entry 的持久化块 JSON + refs + places 化成阅读器要渲的 display blocks。纯 domain。
 */
object MemoirReaderContent {
    /**
     * Unknown keys are ignored, so stored fields that ArticleBlock lacks do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 解析持久化块(解析失败则为空列表),再按 refs/places 派生的 captionFacts 由
     * [MemoirIllustrationCaptionBinder.rebind] 重新绑定图片说明。只改渲染结果,不写回存储。
     */
    fun displayBlocks(
        blocksJson: String,
        orderedRefs: List<String>,
        placeByRef: Map<String, MemoirRecordAssembler.PlaceCaption>,
    ): List<ArticleBlock> {
        val stored =
            try {
                json.decodeFromString(ListSerializer(ArticleBlock.serializer()), blocksJson)
            } catch (_: Throwable) {
                emptyList()
            }
        // 按 ref 与地点派生的说明事实,用于重新绑定每个 image block。
        val admitted = MemoirRecordAssembler.captionFacts(orderedRefs, placeByRef)
        return MemoirIllustrationCaptionBinder.rebind(stored, admitted)
    }

    /** assetId → 原始 ref。 */
    fun refByAssetId(orderedRefs: List<String>): Map<String, String> =
        orderedRefs.associateBy { LongformArticleOrchestrator.assetIdForRef(it) }
}
