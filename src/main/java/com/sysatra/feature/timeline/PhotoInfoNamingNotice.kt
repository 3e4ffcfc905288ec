package com.sysatra.feature.timeline

/** Notices reported by the person naming flow. */
enum class PhotoInfoNamingNotice {
    /**
     * Saving a person's name failed.
     */
    SaveFailed,
}
