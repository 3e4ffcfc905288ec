/*
 * Acts as the cleanup for the timeline's DisposableEffect: it clears the global timeline-active
 * flag, then asks the view model to abandon any pending photo jump.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.DisposableEffectResult
import com.sysatra.feature.common.TimelineAttentionGate

/** 离开时间轴时标记其不再活跃，并放弃未完成的照片跳转。 */
internal class TimelinePhotoJumpDisposable(
    private val viewModel: TimelineViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        TimelineAttentionGate.isPhotosTimelineActive = false
        viewModel.abandonPhotoJump()
    }
}
