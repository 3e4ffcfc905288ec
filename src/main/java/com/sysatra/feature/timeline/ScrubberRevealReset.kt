/*
 * Hides a revealed scrubber 1,800 ms later and leaves an unrevealed one alone.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.MutableState

internal suspend fun resetScrubberReveal(scrubberRevealed: MutableState<Boolean>) {
    if (!scrubberRevealed.value) return
    kotlinx.coroutines.delay(1_800)
    scrubberRevealed.value = false
}
