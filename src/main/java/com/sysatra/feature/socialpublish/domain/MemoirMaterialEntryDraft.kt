package com.sysatra.feature.socialpublish.domain

/**
 * Pure-domain input for composing a material list. Mirrors
 * [MemoirMomentsWallEntry] with the additional fields the material list
 * needs (the original screenshot reference, the capture time, and the style
 * learning toggle).
 */
data class MemoirMaterialEntryDraft(
    val sourceScreenshotRef: String,
    val platform: SocialPlatform?,
    val caption: String,
    val location: String?,
    val determinedYear: Int?,
    val determinedMonth: Int?,
    val determinedDay: Int?,
    val capturedAtMillis: Long,
    val useForStyleLearning: Boolean,
)
