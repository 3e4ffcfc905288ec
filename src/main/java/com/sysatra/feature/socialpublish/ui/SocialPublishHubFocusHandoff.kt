/*
 * Keeps one process-wide flag, so one screen can ask for memoir focus and a later reader acts on
 * it once.
 */
package com.sysatra.feature.socialpublish.ui

/**
 * 一次性标记：[requestMemoirFocus] 置位，[consumeMemoirFocus] 读取后清除。
 */
object SocialPublishHubFocusHandoff {
    /**
     * Volatile, so a flag set on one thread is visible to a consumer on another.
     */
    @Volatile
    private var pendingMemoir = false

    fun requestMemoirFocus() {
        pendingMemoir = true
    }

    fun consumeMemoirFocus(): Boolean {
        if (!pendingMemoir) return false
        pendingMemoir = false
        return true
    }
}
