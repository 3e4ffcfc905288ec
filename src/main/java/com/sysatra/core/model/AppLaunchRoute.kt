package com.sysatra.core.model

/**
 * App 启动分流终点；由 [AppLaunchRoutePolicy] 算出。
 */
enum class AppLaunchRoute {
    /** 正在恢复会话。 */
    RestoringSession,

    /** 本机隐私闸门：恢复会话前的第一屏。 */
    PrivacyOnboarding,

    /** 未登录。 */
    AuthLogin,

    /** 已登录但未选家庭。 */
    FamilyOnboarding,

    /** 正常主 Tabs。 */
    MainTabs,

    /** 注销待处理期。 */
    DeletionRevoke,

    /** 账号已封禁。 */
    AccountSuspended,
}
