package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 롱폼 생성 응답 */
@Serializable
data class LongformGenerateResponse(
    val variants: List<LongformGenerateVariant>,
    @SerialName("chapter_outline") val chapterOutline: LongformChapterOutline? = null,
    @SerialName("flagged_terms") val flaggedTerms: List<String>? = null,
    @SerialName("ai_labeled") val aiLabeled: Boolean = false,
)
