/*
 * Turns auto-collect settings into a SmartAlbumRule. When both window bounds are set they yield a
 * date range and person names are ignored; otherwise each trimmed non-empty name becomes a keyword
 * condition plus one person.cooccurrence count. Excluding screenshots appends one more condition,
 * so the list may be empty.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.SmartAlbumRule
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun EventAlbumAutoCollectSettings.importRule(): SmartAlbumRule {
    val conditions = mutableListOf<SmartAlbumRule.Condition>()
    val start = windowStartEpochMs
    val end = windowEndEpochMs
    if (start != null && end != null) {
        val zone = ZoneId.systemDefault()
        val startDate = Instant.ofEpochMilli(start).atZone(zone).toLocalDate()
        // Taking the day after the end date makes the before bound exclusive, so assets from the
        // whole end day still qualify.
        val endDateExclusive = Instant.ofEpochMilli(end).atZone(zone).toLocalDate().plusDays(1)
        val fmt = DateTimeFormatter.ISO_LOCAL_DATE
        conditions += SmartAlbumRule.Condition(
            type = "date.after",
            after = startDate.format(fmt),
        )
        conditions += SmartAlbumRule.Condition(
            type = "date.before",
            before = endDateExclusive.format(fmt),
        )
    } else {
        val names = personNames.map { it.trim() }.filter { it.isNotEmpty() }
        if (names.isNotEmpty()) {
            // Kept within 1..names.size: a minimum of 5 with three names gives 3, and a minimum of
            // 0 gives 1.
            val required = personMinimumCooccurrence.coerceAtLeast(1).coerceAtMost(names.size)
            names.forEach { name ->
                conditions += SmartAlbumRule.Condition(
                    type = "keyword",
                    equals = name,
                )
            }
            conditions += SmartAlbumRule.Condition(
                type = "person.cooccurrence",
                value = required,
            )
        }
    }
    if (!includeScreenshots) {
        conditions += SmartAlbumRule.Condition(type = "media.not_screenshot")
    }
    return SmartAlbumRule(conditions = SmartAlbumRule.Conditions(conditions))
}
