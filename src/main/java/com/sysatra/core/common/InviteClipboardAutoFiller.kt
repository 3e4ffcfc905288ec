/*
 * Remembers the last clipboard change counter so that foreground rereads happen only on the first
 * check or after the counter changes.
 */
package com.sysatra.core.common

class InviteClipboardAutoFiller {
    private var lastSeenChangeCount: Long? = null

    fun shouldReread(changeCount: Long): Boolean {
        val should = InviteClipboardPolicy.shouldRereadOnForeground(changeCount, lastSeenChangeCount)
        if (should) {
            lastSeenChangeCount = changeCount
        }
        return should
    }

    fun read(
        currentInput: String,
        pasteboard: String?,
        changeCount: Long,
    ): String? {
        // A non-empty input is left alone and the counter is not recorded. Otherwise the counter
        // is stored even when no candidate is found.
        if (currentInput.isNotEmpty()) return null
        lastSeenChangeCount = changeCount
        return InviteClipboardPolicy.candidate(pasteboard)
    }
}
