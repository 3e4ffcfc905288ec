/*
 * Decides what to do with a cached weak-suggestion card, given the card the hub would show now, a
 * dismissed group and a cooldown. It also checks whether a card's members overlap already
 * published renditions. All functions are pure and share no state.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * 弱推荐卡与「已发布 / 未发布」母片集策略。
 */
object SocialPublishWeakSuggestReconcile {
    /** Hub 判定本应展示的一条弱推荐快照。 */
    data class CacheSnapshot(
        val groupId: String,
        val memberRefs: List<String>,
        val suggestedImageCount: Int,
        val previewThumbRefs: List<String>,
    )

    enum class Action {
        Keep,
        Clear,
        Replace,
        Create,
    }

    /**
     * Checks run in a fixed order. No hub card clears any cached card, and a dismissed hub group
     * clears it. An identical cached card is kept, and a differing one is replaced. Only with no
     * cached card does the cooldown gate creation. Example: hub card present, nothing cached, 1
     * day since the last suggestion with a cooldown of 2 gives Keep, while a null day count gives
     * Create.
     */
    fun action(
        hubFirst: CacheSnapshot?,
        cached: CacheSnapshot?,
        dismissedGroupId: String?,
        daysSinceLastSuggest: Int?,
        cooldownDays: Int = 2,
    ): Action {
        if (hubFirst == null) {
            return if (cached != null) Action.Clear else Action.Keep
        }
        if (dismissedGroupId == hubFirst.groupId) {
            return Action.Clear
        }
        if (cached != null && sameCard(cached, hubFirst)) {
            return Action.Keep
        }
        if (cached != null) {
            return Action.Replace
        }
        // Replace above skips this cooldown, and a null day count means no cooldown applies.
        if (daysSinceLastSuggest != null && daysSinceLastSuggest < cooldownDays) {
            return Action.Keep
        }
        return Action.Create
    }

    fun intersectsPublished(memberRefs: List<String>, publishedRenditionRefs: Set<String>): Boolean {
        if (memberRefs.isEmpty() || publishedRenditionRefs.isEmpty()) return false
        return memberRefs.any { it in publishedRenditionRefs }
    }

    /**
     * All four fields must match, and list order counts, so reordered refs lead to Replace.
     */
    private fun sameCard(a: CacheSnapshot, b: CacheSnapshot): Boolean =
        a.groupId == b.groupId &&
            a.memberRefs == b.memberRefs &&
            a.suggestedImageCount == b.suggestedImageCount &&
            a.previewThumbRefs == b.previewThumbRefs
}
