package com.sysatra.feature.socialpublish.domain

/**
 * One analyzed Moments screenshot, flattened to its post fields.
 */
data class MemoirMomentsWallEntry(
    val platform: SocialPlatform?,
    val caption: String,
    val location: String?,
    val determinedYear: Int?,
    val determinedMonth: Int?,
    val determinedDay: Int?,
)
