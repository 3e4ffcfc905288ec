/*
 * Chooses at most one cover menu item for a local photo: on the first screen, MoveToCandidates
 * when available; otherwise SetAsFirstScreen before MoveToCandidates. Null isOnFirstScreen counts
 * as not on it.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/** 封面「更多」菜单项；无可用项时为 null。 */
object MemoirCoverMoreMenu {

    enum class Item { SetAsFirstScreen, MoveToCandidates }

    /** 仅本地照片有菜单项，否则返回 null。 */
    fun item(
        isLocalPhoto: Boolean,
        isOnFirstScreen: Boolean?,
        hasSetAction: Boolean,
        hasMoveAction: Boolean,
    ): Item? {
        if (!isLocalPhoto) return null
        return when {
            isOnFirstScreen == true && hasMoveAction -> Item.MoveToCandidates
            hasSetAction -> Item.SetAsFirstScreen
            hasMoveAction -> Item.MoveToCandidates
            else -> null
        }
    }
}
