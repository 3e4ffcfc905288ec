/*
 * Chinese text fragments that AlbumVisibilityBadgeLabel joins into badge subtitles.
 */
package com.sysatra.core.model

/** 徽标文案片段。 */
internal object AlbumVisibilityBadgeCopy {
    const val FAMILY = "家庭"
    const val FRIENDS = "好友"
    const val GROUP = "群组"
    const val MORE = "等"
    const val SHARED = "已共享"
    const val FAMILY_SHARED = "已共享给家庭"
    const val FAMILY_SHARED_WITH_ME = "家庭共享给我"
    const val FRIENDS_SHARED_WITH_ME = "好友共享给我"
    const val VIEWER_SUFFIX = "只读"
    const val FAMILY_VIEWER = "家庭 · 只读"
    const val FRIENDS_VIEWER = "好友 · 只读"
    /**
     * The count is inserted as given; the label code only calls this for counts above one.
     */
    fun groupsCount(count: Int): String = "$count 个群组"
    fun people(text: String): String = "$text 人"
}
