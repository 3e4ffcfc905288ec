/*
 * Scroll polling limits: 40 polls at 250 ms cap waiting near 10 seconds.
 */
package com.sysatra.feature.common

internal object ForegroundWorkPolicy {
    /** 滚动状态轮询间隔（毫秒） */
    const val scrollPollIntervalMs = 250L
    const val scrollPollMaxAttempts = 40
}
