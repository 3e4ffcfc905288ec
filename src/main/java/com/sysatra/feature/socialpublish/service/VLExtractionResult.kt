package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import com.sysatra.feature.socialpublish.domain.VisionPhotoFacts

/** VL 抽取结果 */
data class VLExtractionResult(
    /** 批级上下文 */
    val batchContext: PhotoBatchCaptionContext,
    /** 单图 VL 描述，按图片引用索引 */
    val vlByRef: Map<String, VisionPhotoFacts>,
    val creditsRemaining: Int
)
