/*
 * Shows the year-jump control only while scrolling is idle.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 年份跳转控件仅在滑动静止时显示。
 * 本策略只负责可见性决策。
 */
object MemoirYearJumpChromePolicy {
    const val revealDelayAfterIdleMs: Long = 180L

    fun shouldShowChrome(isScrollIdle: Boolean): Boolean = isScrollIdle
}
