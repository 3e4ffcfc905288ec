package com.sysatra.feature.socialpublish.service

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * 将 [Instant] 按业务 [zoneId] 换算为本地日期。
 */
internal fun Instant.toLocalDateIn(zoneId: ZoneId): LocalDate =
    atZone(zoneId).toLocalDate()
