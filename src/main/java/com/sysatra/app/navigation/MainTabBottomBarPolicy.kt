/*
 * Decides bottom-bar visibility from the current tab route, the leaf destination route and the
 * timeline selection and search state. The checks run in a fixed order: listed leaf routes and an
 * open timeline search hide the bar first. After that, the Publish tab keeps it visible even in
 * selection mode, and otherwise selection mode hides it.
 */
package com.sysatra.app.navigation

/**
 * 时间轴多选、搜索与路由对应的底栏显隐规则集中在此。
 */
object MainTabBottomBarPolicy {
    const val LOG_TAG = "SysaTraBottomBar"

    /**
     * Matched against the raw route pattern, so entries must equal the declared route strings
     * exactly, placeholders like {skuId} included.
     */
    private val profileBillingLeafRoutes = setOf(
        "profile_membership",
        "profile_recharge",
        "profile_restore_packs?skuId={skuId}",
        "profile_cloud_storage"
    )

    private val fullscreenLeafRoutes = setOf(
        "profile_feedback_thread/{feedbackId}"
    )

    /**
     * @param matchingTabRoute 当前栈顶命中的 [MainTab.route]
     * @param leafRoute 当前 destination 的 route 原始字符串
     */
    fun shouldShow(
        matchingTabRoute: String?,
        leafRoute: String?,
        timelineSelectionMode: Boolean,
        showTimelineSearch: Boolean
    ): Boolean {
        if (leafRoute != null && leafRoute in profileBillingLeafRoutes) return false
        if (leafRoute != null && leafRoute in fullscreenLeafRoutes) return false
        if (showTimelineSearch) return false

        if (matchingTabRoute == MainTab.Publish.route) return true
        return !timelineSelectionMode
    }
}
