package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Input of the narrative stage: aggregate numbers, per-city units, screenshot materials and the
 * photo refs picked for illustrations.
 */
data class MemoirNarrativeSummary(
    val units: List<MemoirNarrativeUnit>,
    val photoRefs: List<MemoirScreenshotMaterial>,
    val photoCount: Int,
    val visitCount: Int,
    val rejectedCount: Int,
    val yearSpan: String,
    val illustrationPhotoRefs: List<String>,
)
