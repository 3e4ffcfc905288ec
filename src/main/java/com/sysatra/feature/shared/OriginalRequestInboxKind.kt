package com.sysatra.feature.shared

/**
 * Which inbox tab a request row is rendered in — lets [OriginalRequestInboxPresentation] phrase
 * the same server status differently per tab.
 */
enum class OriginalRequestInboxKind {
    Pending,
    Handled,
    /**
     * Only Sent reads as the requester's view; Pending and Handled count as the photographer's.
     */
    Sent,
}
