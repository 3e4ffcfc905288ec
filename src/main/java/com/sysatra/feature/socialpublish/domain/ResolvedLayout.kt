package com.sysatra.feature.socialpublish.domain

/**
 * 解析后的 layout：template + 排好序的引用（[orderedRefs]）+ 封面（[coverRef]，可为空）。
 */
data class ResolvedLayout(
    val template: SocialLayoutTemplate,
    val orderedRefs: List<String>,
    val coverRef: String?,
)
