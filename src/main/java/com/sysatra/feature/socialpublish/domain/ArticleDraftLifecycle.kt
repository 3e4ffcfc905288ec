package com.sysatra.feature.socialpublish.domain

/**
 * 生命周期：草稿中（draft）/ 已发布（published）/ 已托管（hosted）。
 * published 与 hosted 同属「已发布」段。
 */
enum class ArticleDraftLifecycle(val rawValue: String) {
    DRAFT("draft"),
    PUBLISHED("published"),
    HOSTED("hosted");

    /** 已发布段：draft 之外（published / hosted）。 */
    val isPublishedSegment: Boolean get() = this == PUBLISHED || this == HOSTED

    /**
     * fromRaw matches case-sensitively. Any unmatched string, including an empty one, yields DRAFT
     * rather than throwing.
     */
    companion object {
        /** 按原始值查找，未知值回落为 [DRAFT]。 */
        fun fromRaw(raw: String): ArticleDraftLifecycle =
            entries.firstOrNull { it.rawValue == raw } ?: DRAFT
    }
}
