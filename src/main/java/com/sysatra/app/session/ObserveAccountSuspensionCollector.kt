/*
 * Reacts to each true suspension signal by sending the view model to the suspended screen, but
 * only from the MainTabs or FamilyOnboarding routes.
 */
package com.sysatra.app.session

import com.sysatra.core.model.AppLaunchRoute
import kotlinx.coroutines.flow.FlowCollector

/**
 * 处于 {@link AppLaunchRoute#MainTabs} 或 {@link AppLaunchRoute#FamilyOnboarding} 时收到封禁信号（{@code true}），
 * 跳转封禁页。
 */
internal class ObserveAccountSuspensionCollector(
    private val viewModel: SessionViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(suspended: Boolean) {
        if (!suspended) {
            return
        }
        val currentRoute = viewModel._uiState.value.route
        // A true value on any other route, AccountSuspended included, is dropped.
        if (currentRoute != AppLaunchRoute.MainTabs && currentRoute != AppLaunchRoute.FamilyOnboarding) {
            return
        }
        viewModel.showAccountSuspended(viewModel._uiState.value.family)
    }
}
