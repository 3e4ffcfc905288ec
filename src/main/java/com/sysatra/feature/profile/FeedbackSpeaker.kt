package com.sysatra.feature.profile

/**
 * Who is talking in a feedback thread: anything not authored by staff is the user.
 */
enum class FeedbackSpeaker { You, Staff }
