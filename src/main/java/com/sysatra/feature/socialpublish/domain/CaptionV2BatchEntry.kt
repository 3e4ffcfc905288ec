/*
 * Wraps one generation pack and uses the pack's generationId as the entry id.
 */
package com.sysatra.feature.socialpublish.domain

/** 一批生成结果；[id] 取自其 generationId。 */
data class CaptionV2BatchEntry(
    val pack: CaptionV2GenerationPack,
) {
    val id: String get() = pack.generationId
}
