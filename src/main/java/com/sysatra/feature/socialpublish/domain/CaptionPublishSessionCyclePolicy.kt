/*
 * Holds pure decisions on when to start a new caption session.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * 可单测的「是否该开新会话」等小策略。
 */
object CaptionPublishSessionCyclePolicy {

    /**
     * 约定：**不**在「发图成功」后自动开新会话。
     */
    fun shouldStartNewSessionAfterDeliverSuccess(): Boolean = false

    /**
     * 切换平台时是否要开新会话：仅当「当前会话已投递」且平台不同才断。
     */
    fun shouldStartNewSessionWhenSwitchingPlatform(
        currentSessionImageDelivered: Boolean,
        fromPlatform: SocialPlatform,
        toPlatform: SocialPlatform,
    ): Boolean {
        // Same platform never splits; a different one splits only after the current session's
        // image was delivered.
        if (fromPlatform == toPlatform) return false
        return currentSessionImageDelivered
    }
}
