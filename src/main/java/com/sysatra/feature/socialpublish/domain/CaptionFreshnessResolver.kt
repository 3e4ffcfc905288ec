/*
 * Turns photo capture timestamps into a caption freshness tier and a temporal mode, measured in
 * calendar days in a caller-supplied zone against a caller-supplied now.
 * resolveBatchTemporalContext drops unusable timestamps and counts photos at least RECAP_MIN_DAYS
 * old. It then either keeps the whole batch as recap or narrows it to the recent cluster, and
 * passes that set to tierForCluster. tierForCluster starts from tierFor on the newest photo, then
 * downgrades the tier by the cluster's span and by the age of its oldest photo.
 * shouldSuppressTimeContext applies the same outlier test to a single photo.
 */
package com.sysatra.feature.socialpublish.domain

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * 由拍摄时间推导文案时间尺度（纯函数，不依赖 Android）。
 *
 * 多选或多组拍摄时间时取**最新**一张（[max]）参与分层，最早一张决定距今跨度；
 * 基准「现在」由调用方传入。
 *
 * 批量分层：
 * - [RECAP_DOMINANT]：≥1/3 跨度 ≥7 天，整批 RECAP。
 * - [NEWEST_DOMINANT]：少数远古干扰忽略，按集中段决定 tier。
 */
object CaptionFreshnessResolver {
    /**
     * 推导本批文案时间尺度；无有效时间时退化为 [CaptionFreshnessTier.RECENT]。
     */
    fun resolveBatchTier(
        takenAtMillisList: List<Long>,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): CaptionFreshnessTier =
        resolveBatchTemporalContext(takenAtMillisList, now, zoneId).tier

    /**
     * 批量时间尺度 + 集中模式（含 [CaptionTemporalMode]）。
     */
    fun resolveBatchTemporalContext(
        takenAtMillisList: List<Long>,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): CaptionBatchTemporalContext {
        // Zero or negative millis are treated as missing and dropped; the rest become wall-clock
        // times in zoneId.
        val validTakenAt =
            takenAtMillisList
                .filter { it > 0L }
                .map { Instant.ofEpochMilli(it).atZone(zoneId).toLocalDateTime() }
        // With nothing usable left, the batch falls back to RECENT, so tierForCluster is never
        // called with an empty list.
        if (validTakenAt.isEmpty()) {
            return CaptionBatchTemporalContext(
                tier = CaptionFreshnessTier.RECENT,
                mode = CaptionTemporalMode.NEWEST_DOMINANT,
            )
        }
        val today = now.atZone(zoneId).toLocalDate()
        val outlierCount = validTakenAt.count { isOutlier(it.toLocalDate(), today) }
        val outlierRatio = outlierCount.toDouble() / validTakenAt.size
        // Example: 1 outlier out of 3 gives exactly 1/3 and triggers recap, while 1 out of 4 gives
        // 0.25 and does not. On this path the oldest photo is an outlier, so tierForCluster always
        // returns RECAP.
        if (outlierRatio >= CaptionFreshnessSpec.RECAP_OUTLIER_MAX_RATIO) {
            return CaptionBatchTemporalContext(
                tier = tierForCluster(takenAt = validTakenAt, now = now, zoneId = zoneId),
                mode = CaptionTemporalMode.RECAP_DOMINANT,
            )
        }
        // Fewer than a third of the photos are outliers, so this cluster is non-empty and every
        // member is under RECAP_MIN_DAYS old; this path therefore never yields RECAP.
        val dominantCluster =
            validTakenAt.filter { !isOutlier(it.toLocalDate(), today) }
        return CaptionBatchTemporalContext(
            tier = tierForCluster(takenAt = dominantCluster, now = now, zoneId = zoneId),
            mode = CaptionTemporalMode.NEWEST_DOMINANT,
        )
    }

    /**
     * 单张照是否属于时间远古干扰（距今自然日差 ≥ [CaptionFreshnessSpec.RECAP_MIN_DAYS]）。
     */
    fun isTemporalOutlier(
        takenAtMillis: Long,
        now: Instant,
        zoneId: ZoneId,
    ): Boolean {
        val takenDate =
            Instant.ofEpochMilli(takenAtMillis).atZone(zoneId).toLocalDate()
        val today = now.atZone(zoneId).toLocalDate()
        return isOutlier(takenDate, today)
    }

    /**
     * 是否应在提示词中省略相对时间上下文（时刻/时段）。
     */
    fun shouldSuppressTimeContext(
        takenAtMillis: Long?,
        mode: CaptionTemporalMode,
        now: Instant,
        zoneId: ZoneId,
    ): Boolean {
        // Recap-dominant batches and missing or non-positive timestamps always keep their time
        // context.
        if (mode != CaptionTemporalMode.NEWEST_DOMINANT || takenAtMillis == null || takenAtMillis <= 0L) {
            return false
        }
        return isTemporalOutlier(takenAtMillis, now, zoneId)
    }

    private fun tierForCluster(
        takenAt: List<LocalDateTime>,
        now: Instant,
        zoneId: ZoneId,
    ): CaptionFreshnessTier {
        val newest = takenAt.max()
        val oldest = takenAt.min()
        var tier = tierFor(takenAt = newest, now = now, zoneId = zoneId)
        // The span uses wall-clock times: photos at 09:00 and 09:45 give 45 minutes, which turns a
        // LIVE newest photo into TODAY.
        val spanMinutes = Duration.between(oldest, newest).toMinutes()
        // 批内拍摄跨度过大时不再用 LIVE 强调连拍，降级为 TODAY
        if (tier == CaptionFreshnessTier.LIVE && spanMinutes > CaptionFreshnessSpec.LIVE_WINDOW_MINUTES) {
            tier = CaptionFreshnessTier.TODAY
        }
        // Age is taken from the oldest photo, not the newest. For example, newest taken now and
        // oldest three days ago: LIVE becomes TODAY by span, then RECENT here.
        val recencyDays =
            calendarDaysBetween(
                oldest.toLocalDate(),
                now.atZone(zoneId).toLocalDate(),
            )
        // 最早照片已属回忆尺度时，整批按 RECAP
        if (recencyDays >= CaptionFreshnessSpec.RECAP_MIN_DAYS) {
            return CaptionFreshnessTier.RECAP
        }
        // 最新一张为 LIVE/TODAY 但最早一张已早于数日前时，不整批发「当下」文案；降级 RECENT
        if (recencyDays >= CaptionFreshnessSpec.RECENT_MIN_DAYS &&
            (tier == CaptionFreshnessTier.LIVE || tier == CaptionFreshnessTier.TODAY)
        ) {
            return CaptionFreshnessTier.RECENT
        }
        return tier
    }

    /**
     * 按拍摄距基准时刻的分钟数与自然日差分档。
     */
    fun tierFor(
        takenAt: LocalDateTime,
        now: Instant,
        zoneId: ZoneId,
    ): CaptionFreshnessTier {
        val takenInstant = takenAt.atZone(zoneId).toInstant()
        val elapsedMinutes = Duration.between(takenInstant, now).toMinutes()
        // Photos timestamped after now have negative minutes and skip LIVE. A later calendar day
        // then gives a negative daysDiff and lands in RECENT.
        if (elapsedMinutes in 0..CaptionFreshnessSpec.LIVE_WINDOW_MINUTES) {
            return CaptionFreshnessTier.LIVE
        }

        val takenDate = takenAt.toLocalDate()
        val today = now.atZone(zoneId).toLocalDate()
        val daysDiff = calendarDaysBetween(takenDate, today)
        return when {
            daysDiff == 0 -> CaptionFreshnessTier.TODAY
            daysDiff >= CaptionFreshnessSpec.RECAP_MIN_DAYS -> CaptionFreshnessTier.RECAP
            else -> CaptionFreshnessTier.RECENT
        }
    }

    private fun isOutlier(
        takenDate: LocalDate,
        todayDate: LocalDate,
    ): Boolean =
        calendarDaysBetween(takenDate, todayDate) >= CaptionFreshnessSpec.RECAP_MIN_DAYS

    /**
     * Counts date boundaries, not 24-hour periods: 23:59 yesterday to 00:01 today is 1 day.
     */
    private fun calendarDaysBetween(
        takenDate: LocalDate,
        todayDate: LocalDate,
    ): Int = ChronoUnit.DAYS.between(takenDate, todayDate).toInt()
}
