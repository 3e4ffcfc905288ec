package com.sysatra.feature.profile

import com.sysatra.core.model.FeedbackMessageDto
import com.sysatra.core.model.FeedbackThreadDetailDto

/**
 * A thread is a flat chronological list, but a reader needs turns: the first message IS the
 * report, the rest are a dialogue. This projection is pure; the composable only lays it out.
 */
data class FeedbackTranscript(
    val subject: FeedbackTranscriptSubject,
    val turns: List<FeedbackTranscriptTurn>,
) {
    companion object {

        /** Staff identity comes from the backend's `authorRole`. */
        const val STAFF_ROLE = "staff"

        fun make(thread: FeedbackThreadDetailDto): FeedbackTranscript {
            val turns = mutableListOf<FeedbackTranscriptTurn>()
            for (message in thread.messages) {
                // Only an exact "staff" match counts as Staff; any other role, including different
                // casing, is the user.
                val speaker = if (message.authorRole == STAFF_ROLE) FeedbackSpeaker.Staff else FeedbackSpeaker.You
                val last = turns.lastOrNull()
                // A message from the same speaker as the previous turn joins it. The turn keeps
                // its first id but takes the newest createdAt, so You, You, Staff gives two turns.
                if (last != null && last.speaker == speaker) {
                    turns[turns.lastIndex] = last.copy(
                        bodies = last.bodies + message.body,
                        createdAt = message.createdAt,
                    )
                } else {
                    turns += FeedbackTranscriptTurn(
                        id = message.id,
                        speaker = speaker,
                        bodies = listOf(message.body),
                        createdAt = message.createdAt,
                    )
                }
            }
            // The subject comes from the thread itself, not from messages, so an empty message
            // list still yields a subject with zero turns.
            return FeedbackTranscript(
                subject = FeedbackTranscriptSubject(body = thread.body, createdAt = thread.createdAt),
                turns = turns,
            )
        }
    }
}
