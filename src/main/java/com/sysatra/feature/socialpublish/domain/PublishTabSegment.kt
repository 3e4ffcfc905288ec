/*
 * Publish tab state; fromRaw maps stored strings back and returns DRAFTS for null or unknown
 * values.
 */
package com.sysatra.feature.socialpublish.domain

/** 草稿/已发布二段切换 */
enum class PublishTabSegment(val rawValue: String) {
    DRAFTS("drafts"),
    PUBLISHED("published"),
    ;

    companion object {
        fun fromRaw(raw: String?): PublishTabSegment =
            entries.firstOrNull { it.rawValue == raw } ?: DRAFTS
    }
}
