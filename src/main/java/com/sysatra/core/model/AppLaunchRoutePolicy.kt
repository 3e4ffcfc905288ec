/*
 * Chooses the launch route in two stages: a device privacy gate before the session is restored,
 * then account status after an authenticated restore.
 */
package com.sysatra.core.model

/**
 * App 入口分流策略：纯函数。
 */
object AppLaunchRoutePolicy {

    /**
     * 恢复会话前的本机闸门：隐私未完成时进隐私引导，否则进入恢复会话。
     */
    fun beforeSessionRestore(privacyCompleted: Boolean): AppLaunchRoute =
        if (privacyCompleted) AppLaunchRoute.RestoringSession else AppLaunchRoute.PrivacyOnboarding

    /**
     * 已登录会话恢复后的分流：注销待处理优先，其次封禁，否则主 Tabs。
     */
    fun afterAuthenticatedRestore(deletionPending: Boolean, accountSuspended: Boolean): AppLaunchRoute =
        when {
            // Pending deletion is checked before suspension, so when both are true the user lands
            // on DeletionRevoke.
            deletionPending -> AppLaunchRoute.DeletionRevoke
            accountSuspended -> AppLaunchRoute.AccountSuspended
            else -> AppLaunchRoute.MainTabs
        }

    /**
     * 首页不自动弹出欢迎引导。
     */
    fun shouldAutoPresentWelcomeOnPhotosHome(): Boolean = false
}
