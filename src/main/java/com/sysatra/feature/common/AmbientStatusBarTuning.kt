package com.sysatra.feature.common

/** Padding and ticker interval tuning for the ambient status bar. */
object AmbientStatusBarTuning {
    const val horizontalPaddingDp: Int = 12
    const val verticalPaddingDp: Int = 8
    /**
     * A 500 ms period refreshes the ticker twice per second.
     */
    const val tickerIntervalMs: Long = 500L
}
