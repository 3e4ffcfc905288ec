package com.sysatra.feature.socialpublish.domain

/**
 * 文案时间尺度分层阈值。
 */
object CaptionFreshnessSpec {
    /** 拍摄距基准时刻在此分钟数内视为 LIVE；批内跨度超过此值时 LIVE 降为 TODAY。 */
    const val LIVE_WINDOW_MINUTES = 30L
    /** 相对今日，自然日差 ≥ 此值视为「旧回忆」outlier。 */
    const val RECAP_MIN_DAYS = 7
    /** 簇内最早拍摄日距今自然日差 ≥ 此值时，LIVE/TODAY 降为 RECENT。 */
    const val RECENT_MIN_DAYS = 2
    /** 远古 outlier 占比 ≥ 1/3 时整批 RECAP。 */
    val RECAP_OUTLIER_MAX_RATIO = 1.0 / 3.0
}
