/*
 * Holds compile-time constants for the auto-suggest selection rules; callers inline them, so a
 * changed value only takes effect once those callers are rebuilt.
 */
package com.sysatra.feature.socialpublish.domain

/** Fixed selection rules. */
object SocialAutoSuggestSpec {
    const val COOLDOWN_DAYS = 2
    const val WINDOW_DAYS = 7
    const val MIN_GROUP_AESTHETIC_SCORE = 0.55
    const val DAILY_HIGH_AESTHETIC_BONUS = 0.08
    const val BROWSABLE_FETCH_LIMIT = 4000
    const val ACTIVE_HUB_TODAY_DAYS = 0
    const val ACTIVE_HUB_FALLBACK_DAYS = 3
    const val ACTIVE_HUB_MAX_GROUPS = 8
}
