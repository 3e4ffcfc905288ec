package com.sysatra.feature.socialpublish.domain

/** Screenshot gallery entry for memoir pickers. */
data class MemoirScreenshotCandidate(
    val ref: String,
    val uri: String,
    val capturedAtMillis: Long?,
)
