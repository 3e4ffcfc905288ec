/*
 * Builds month-grid calendar data and localized labels as stateless functions. The text helpers
 * special-case language zh with hand-built Chinese strings and otherwise format through
 * DateTimeFormatter with the given Locale.
 */
package com.sysatra.feature.wishlist.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Supported range. */
val WishlistFootprintCalendarMin: YearMonth = YearMonth.of(1900, 1)
val WishlistFootprintCalendarMax: YearMonth = YearMonth.of(2100, 12)

private val ChineseWeekday = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * 月历格子，按 [firstDay] 起始。null 为前导/拖尾占位。
 */
fun wishlistFootprintMonthCells(month: YearMonth, firstDay: DayOfWeek): List<LocalDate?> {
    val cells = ArrayList<LocalDate?>(42)
    // A month starting on Wednesday (3) with firstDay Monday (1) gives (3-1+7)%7 = 2 leading
    // blanks; adding 7 keeps the result non-negative.
    val leadingBlanks = (month.atDay(1).dayOfWeek.value - firstDay.value + 7) % 7
    repeat(leadingBlanks) { cells += null }
    for (d in 1..month.lengthOfMonth()) cells += month.atDay(d)
    // Pads to whole weeks, so the list length is a multiple of 7 and at most 42.
    while (cells.size % 7 != 0) cells += null
    return cells
}

/**
 * 按 [firstDay] 排列的周几列头。
 * zh 用中文数字，其它语言用 [locale] 的 narrow 短名。
 */
fun wishlistFootprintWeekdayLabels(firstDay: DayOfWeek, locale: Locale): List<String> {
    val isZh = locale.language == "zh"
    return List(7) { idx ->
        val day = DayOfWeek.of(((firstDay.value - 1 + idx) % 7) + 1)
        if (isZh) {
            ChineseWeekday[(day.value - 1) % 7]
        } else {
            // 2024-01-01 is a Monday, so adding value-1 days lands on the wanted weekday.
            DateTimeFormatter.ofPattern("EEEEE", locale).format(LocalDate.of(2024, 1, 1).plusDays(day.value.toLong() - 1))
        }
    }
}

/** 弹窗头标题；[pickingMonth] 时只显示年份 */
fun wishlistFootprintCalendarHeading(month: YearMonth, pickingMonth: Boolean, locale: Locale): String {
    val isZh = locale.language == "zh"
    // For other languages, takeIf yields null unless pickingMonth, which falls back to the
    // month-year pattern.
    return when {
        isZh && pickingMonth -> "${month.year}年"
        isZh -> "${month.year}年${month.monthValue}月"
        else -> DateTimeFormatter.ofPattern("yyyy", locale).takeIf { pickingMonth }
            ?.format(month.atDay(1))
            ?: DateTimeFormatter.ofPattern("MMMM yyyy", locale).format(month.atDay(1))
    }
}

fun wishlistFootprintMonthLabel(year: Int, month: Int, locale: Locale): String {
    return if (locale.language == "zh") {
        "${month}月"
    } else DateTimeFormatter.ofPattern("MMM", locale).format(LocalDate.of(year, month, 1))
}
