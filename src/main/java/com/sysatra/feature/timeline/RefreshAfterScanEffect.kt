/*
 * Suspending effect that reads two Compose State values when called and, if its gate passes,
 * refreshes two view models one after the other.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.State
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.socialpublish.memoir.ui.TimelineMemoirGenerateBannerViewModel
import com.sysatra.feature.socialpublish.ui.SocialPublishTimelineViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * 库扫描未在运行且已有媒体时，两条 ViewModel 一起 refresh：
 * socialPublishViewModel.refreshWeakSuggest(true) 与 memoirBannerViewModel.refresh()。
 */
class RefreshAfterScanEffect(
    private val socialPublishViewModel: SocialPublishTimelineViewModel,
    private val memoirBannerViewModel: TimelineMemoirGenerateBannerViewModel,
    private val scanProgress: State<LibraryScanProgress>,
    private val uiState: State<TimelineUiState>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Both values are read fresh on each call. For example, isRunning false with
        // totalMediaCount 0 refreshes nothing, and so does a running scan even when media exist.
        if (!scanProgress.value.isRunning && uiState.value.totalMediaCount > 0) {
            socialPublishViewModel.refreshWeakSuggest(true)
            memoirBannerViewModel.refresh()
        }
    }
}
