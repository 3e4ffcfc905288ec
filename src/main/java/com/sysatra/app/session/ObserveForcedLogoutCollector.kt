/*
 * When the signed-in flow reports false on a signed-in route, this logs it, unbinds the album
 * auto-collect account, runs local sign-out cleanup and resets the state to AuthLogin with no
 * family.
 */
package com.sysatra.app.session

import android.util.Log
import com.sysatra.core.model.AppLaunchRoute
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * 已登录路由上会话被清除时，执行本地登出清理并回到登录页。
 */
internal class ObserveForcedLogoutCollector(
    private val viewModel: SessionViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(signedIn: Boolean) {
        if (signedIn) return
        val currentRoute = viewModel._uiState.value.route
        // Any other route, AuthLogin included, ignores false, so further false values after the
        // reset do nothing.
        if (currentRoute != AppLaunchRoute.MainTabs &&
            currentRoute != AppLaunchRoute.FamilyOnboarding &&
            currentRoute != AppLaunchRoute.DeletionRevoke &&
            currentRoute != AppLaunchRoute.AccountSuspended
        ) {
            return
        }
        Log.w("FNAuthSession", "forced logout: session cleared while on $currentRoute")
        val clearEvent = viewModel.sessionEventStore.lastClear()
        val logoutUserId = clearEvent?.userId
        viewModel.eventAlbumAutoCollectCoordinator.bindAccount(null)
        // Push stays registered here, and the user id comes from the last clear event, which is
        // null when no clear event exists.
        viewModel.performLocalSignOutCleanup(
            unregisterPush = false,
            sessionUserIdOverride = logoutUserId,
        )
        viewModel._uiState.update {
            it.copy(
                route = AppLaunchRoute.AuthLogin,
                family = null,
            )
        }
    }
}
