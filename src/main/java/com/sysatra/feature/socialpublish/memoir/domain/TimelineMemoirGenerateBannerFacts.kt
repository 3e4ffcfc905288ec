package com.sysatra.feature.socialpublish.memoir.domain

/** 用于「生成本机记忆」横幅展示判定的事实快照。 */
data class TimelineMemoirGenerateBannerFacts(
    val pendingGeocodingCount: Int,
    val hasPersistedTimeline: Boolean,
    val hasEligiblePhoto: Boolean,
)
