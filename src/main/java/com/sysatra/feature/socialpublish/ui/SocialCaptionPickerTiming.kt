package com.sysatra.feature.socialpublish.ui

/**
 * Millisecond durations, typed Long so they pass straight to delay().
 */
internal object SocialCaptionPickerTiming {
    /** How long the batch-append notice stays on screen. */
    const val BATCH_APPEND_NOTICE_MS = 3000L
}
