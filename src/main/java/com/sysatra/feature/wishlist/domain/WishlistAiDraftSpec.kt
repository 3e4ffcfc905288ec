/*
 * Constants for the AI draft: daily free runs, cost per run, anchor cap and backfill distance.
 */
package com.sysatra.feature.wishlist.domain

/** AI 一键成草案的契约（日配额、扣点、锚点上限等）。 */
internal object WishlistAiDraftSpec {
    const val DAILY_FREE_LIMIT: Int = 5
    const val COST_PER_GENERATION: Int = 1
    const val MAX_ANCHORS: Int = 48
    /** 确认触点时按近邻回填停靠点允许的最大距离（米）。 */
    const val MAX_CONFIRM_BACKFILL_METERS: Double = 2_000.0
}
