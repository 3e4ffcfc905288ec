/*
 * Says which media a timeline scan covers, and can be serialized.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlinx.serialization.Serializable

/** 时间线扫描来源。 */
@Serializable
enum class TimelineSource {
    PhotosOnly,
    WithScreenshots,
}
