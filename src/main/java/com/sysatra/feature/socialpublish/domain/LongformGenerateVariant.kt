package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

/** 롱폼 생성 결과의 변형 하나 */
@Serializable
data class LongformGenerateVariant(
    val id: String,
    val label: String,
    val title: String,
    val blocks: List<ArticleBlock>,
)
