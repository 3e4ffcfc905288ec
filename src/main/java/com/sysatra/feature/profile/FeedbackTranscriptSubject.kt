package com.sysatra.feature.profile

/** The thread's opening message and when it was sent. */
data class FeedbackTranscriptSubject(
    /** The original message. */
    val body: String,
    val createdAt: String,
)
