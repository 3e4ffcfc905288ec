/*
 * Enumerates the supported publishing platforms and derives per-platform UI flags through
 * exhaustive when expressions, so a new entry will not compile until every flag covers it. Each
 * SerialName string matches the entry's wireValue, and fromWire maps a raw identifier back to its
 * entry.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SocialPlatform {
    @SerialName("xiaohongshu")
    XIAOHONGSHU,

    @SerialName("wechat_moments")
    WECHAT_MOMENTS,

    @SerialName("douyin")
    DOUYIN,

    @SerialName("dianping")
    DIANPING,

    @SerialName("instagram")
    INSTAGRAM,
    ;

    /** 是否使用带「标题」字段的生成/编辑（小红书、抖音） */
    val usesPublishTitleField: Boolean
        get() =
            when (this) {
                XIAOHONGSHU, DOUYIN -> true
                WECHAT_MOMENTS, DIANPING, INSTAGRAM -> false
            }

    /** 草稿预览是否仅展示正文（无独立标题区） */
    val showsBodyOnlyInDraftPreview: Boolean
        get() =
            when (this) {
                DIANPING -> true
                XIAOHONGSHU, DOUYIN, WECHAT_MOMENTS, INSTAGRAM -> false
            }

    /**
     * 生成结果区是否展示「标题」小节（小红书、抖音、点评）。
     */
    val showsTitleSectionInCaptionPicker: Boolean
        get() =
            when (this) {
                // Dianping shows a title section here even though usesPublishTitleField is false
                // for it.
                XIAOHONGSHU, DOUYIN, DIANPING -> true
                WECHAT_MOMENTS, INSTAGRAM -> false
            }

    /** 稳定序列化标识 */
    val wireValue: String
        get() =
            when (this) {
                XIAOHONGSHU -> "xiaohongshu"
                WECHAT_MOMENTS -> "wechat_moments"
                DOUYIN -> "douyin"
                DIANPING -> "dianping"
                INSTAGRAM -> "instagram"
            }

    companion object {
        /**
         * Linear search over entries; returns null for any string that matches no wireValue
         * exactly, including a case difference such as "Douyin".
         */
        fun fromWire(raw: String): SocialPlatform? =
            entries.find { it.wireValue == raw }
    }
}
