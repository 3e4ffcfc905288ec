package com.sysatra.feature.socialpublish.domain

/** v2 生成结果：成功时带 [pack]，失败时带 [error]。 */
data class CaptionV2GenerateOutcome(
    val pack: CaptionV2GenerationPack? = null,
    val error: Throwable? = null,
)
