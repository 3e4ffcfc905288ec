/*
 * Expands abstract life-stage conditions into concrete date bounds once photo records are
 * available. resolve copies every other condition unchanged and replaces each
 * life_stage.first_year with a date.after/date.before pair. The pair is derived from the earliest
 * taken date among records that SmartAlbumRuleEngine matches to the condition's person keyword.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.SmartAlbumRule
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.ranges.ClosedRange

object SmartAlbumRuleResolver {

    /**
     * 将「宝宝周岁前」等需要日期上下文才能解析的 AST 条件，
     * 按命中照片中的最早 taken_at 展开为 date.after / date.before。
     */
    fun resolve(rule: SmartAlbumRule, records: List<SmartAlbumRuleMatchRecord>): SmartAlbumRule {
        val expandedConditions = buildList {
            rule.conditions.allOf.forEach { condition ->
                if (condition.type != "life_stage.first_year") {
                    add(condition)
                    return@forEach
                }
                val personKeyword = condition.equals ?: "宝宝"
                // If no matching record has a taken time, the condition is dropped, and the
                // resolved rule loses that constraint.
                val window = firstYearWindow(personKeyword, records) ?: return@forEach
                add(SmartAlbumRule.Condition(type = "date.after", after = formatYmd(window.start)))
                // The upper bound is the day after endInclusive, the same form the parser uses for
                // a year range.
                add(SmartAlbumRule.Condition(type = "date.before", before = formatYmd(window.endInclusive.plusDays(1))))
            }
        }
        val resolvedConditions = SmartAlbumRule.Conditions(allOf = expandedConditions)
        return SmartAlbumRule(conditions = resolvedConditions)
    }

    fun firstYearWindow(personKeyword: String, records: List<SmartAlbumRuleMatchRecord>): ClosedRange<LocalDate>? {
        val matched = records.filter { SmartAlbumRuleEngine.matchesPersonKeyword(it, personKeyword) }
        val earliest = matched.mapNotNull { it.takenAtLocalDate() }.minOrNull() ?: return null
        // A fixed 365 days after the earliest date, whatever the leap years.
        val endInclusive = earliest.plusDays(365)
        return earliest..endInclusive
    }

    fun formatYmd(date: LocalDate): String = date.format(DateTimeFormatter.ISO_LOCAL_DATE)

    private fun SmartAlbumRuleMatchRecord.takenAtLocalDate(): LocalDate? =
        takenAtMillis?.let { millis ->
            Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
        }
}
