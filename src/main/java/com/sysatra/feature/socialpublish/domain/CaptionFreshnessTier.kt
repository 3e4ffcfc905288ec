/*
 * Four caption freshness levels, from capture within the live window down to recap; each
 * serializes under the lowercase name in its SerialName.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * 文案时间尺度分层。
 *
 * - [LIVE]：拍摄距基准时刻在 30 分钟内。
 * - [TODAY]：同自然日但超过 30 分钟。
 * - [RECENT]：最近几天内。
 * - [RECAP]：相对基准时刻拍摄日历差 ≥ 7 天。
 */
@Serializable
enum class CaptionFreshnessTier {
    @SerialName("live")
    LIVE,

    @SerialName("today")
    TODAY,

    @SerialName("recent")
    RECENT,

    @SerialName("recap")
    RECAP,
}
