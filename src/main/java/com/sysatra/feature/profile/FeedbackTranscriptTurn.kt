package com.sysatra.feature.profile

/** One run of consecutive messages from a single speaker, shown as one bubble. */
data class FeedbackTranscriptTurn(
    /** The id of the first message in the run. */
    val id: String,
    val speaker: FeedbackSpeaker,
    val bodies: List<String>,
    /** The LAST message in the run: the time the turn is considered sent. */
    val createdAt: String,
)
