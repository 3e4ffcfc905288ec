/*
 * Deduplicates the app-open report to once per Beijing calendar day per user, comparing beijingDay
 * output against a last-reported day kept under prefKey.
 */
package com.sysatra.core.common

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 上报 `app_open_report` 的日级去重：
 * 口径固定为**北京时间自然日**（Asia/Shanghai），不随设备时区变化。
 */
object AppOpenReportPolicy {
    /**
     * The zone is fixed, so the day boundary ignores the device time zone; for example, 17:00 UTC
     * is already the next Beijing day.
     */
    private val beijing: ZoneId = ZoneId.of("Asia/Shanghai")
    private val day = DateTimeFormatter.ISO_LOCAL_DATE

    /** 取给定时刻对应的北京自然日（ISO 日期，如 "yyyy-MM-dd"）。 */
    fun beijingDay(instant: Instant): String =
        instant.atZone(beijing).toLocalDate().format(day)

    /** 若尚未上报过今日（北京日），返回 true 表示应发本次 `app_open_report`。 */
    fun shouldReport(lastReportedDay: String?, today: String): Boolean =
        lastReportedDay != today

    /** 按账号隔离的去重键。 */
    fun prefKey(userId: String): String = "sysatra.app_open.last_reported_day.$userId"
}
