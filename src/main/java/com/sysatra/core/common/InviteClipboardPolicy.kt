/*
 * Stateless clipboard rules: with no stored counter it always rereads, otherwise only when the
 * counter changed. Text is parsed by inviteInput.
 */
package com.sysatra.core.common

object InviteClipboardPolicy {
    fun candidate(from: String?): String? {
        if (from == null) return null
        return InviteLinkParser.inviteInput(from)
    }

    fun shouldRereadOnForeground(changeCount: Long, lastSeenChangeCount: Long?): Boolean {
        if (lastSeenChangeCount == null) return true
        return changeCount != lastSeenChangeCount
    }
}
