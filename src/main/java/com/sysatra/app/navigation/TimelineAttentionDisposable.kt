/*
 * On disposal, marks the timeline as no longer covered by organizing, regardless of its prior
 * value.
 */
package com.sysatra.app.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.sysatra.feature.common.TimelineAttentionGate

internal class TimelineAttentionDisposable : DisposableEffectResult {
    override fun dispose() {
        TimelineAttentionGate.isCoveredByOrganizing = false
    }
}
