@file:JvmName("MemoirYearScopeKt")

package com.sysatra.feature.socialpublish.memoir.domain

import java.util.Calendar
import java.util.TimeZone

/**
 * 把该 Calendar 的时区设为 UTC，并返回它自身。
 */
internal fun Calendar.utc(): Calendar =
    apply { timeZone = TimeZone.getTimeZone("UTC") }
