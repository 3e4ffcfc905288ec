/*
 * Turns epoch-millisecond publish times into a fixed-width year-month key and a localized month
 * heading, both in the device's default time zone.
 */
package com.sysatra.feature.socialpublish.domain

import android.text.format.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 发布历史：按发布时间分月归组 */
object PublishHistoryMonthGrouping {

  fun monthKey(dateMillis: Long): String {
    val zdt = Instant.ofEpochMilli(dateMillis).atZone(ZoneId.systemDefault())
    // Locale.US keeps the digits ASCII, and zero padding gives keys equal length so they sort in
    // month order.
    return String.format(Locale.US, "%04d-%02d", zdt.year, zdt.monthValue)
  }

  fun sectionTitle(dateMillis: Long): String {
    val locale = Locale.getDefault()
    val pattern = DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "yMMMM"), locale)
    return Instant.ofEpochMilli(dateMillis).atZone(ZoneId.systemDefault()).format(pattern)
  }
}
