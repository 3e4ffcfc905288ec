/*
 * Decides whether the "generate on-device memoir" banner shows: a dismissal, an existing persisted
 * timeline or no eligible photo each hide it first, and only then does readiness decide.
 * resolvedVisibility returns null instead of a decision once the captured epoch is no longer
 * current.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 「生成本机记忆」横幅展示策略。
 *
 * 展示条件：用户未关闭横幅、尚无已持久化的时间轴、相册内有可归城照片，且 [TimelineReadiness] 判定就绪。
 */
object TimelineMemoirGenerateBannerPolicy {

    fun shouldShow(
        organizingComplete: Boolean,
        facts: TimelineMemoirGenerateBannerFacts,
        dismissed: Boolean,
    ): Boolean = when {
        dismissed -> false
        facts.hasPersistedTimeline -> false
        !facts.hasEligiblePhoto -> false
        else -> TimelineReadiness.isReady(organizingComplete, facts.pendingGeocodingCount)
    }

    /**
     * 异步判定前捕获 epoch；仅当结果仍对应当前 epoch 时采纳，否则返回 null。
     */
    fun resolvedVisibility(
        capturedEpoch: Int,
        currentEpoch: Int,
        organizingComplete: Boolean,
        facts: TimelineMemoirGenerateBannerFacts,
        dismissed: Boolean,
    ): Boolean? =
        if (capturedEpoch != currentEpoch) null else shouldShow(organizingComplete, facts, dismissed)
}
