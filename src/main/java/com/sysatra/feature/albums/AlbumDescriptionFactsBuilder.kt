/*
 * Turns photo timestamps, place names and an unnamed-person count into the facts DTO for
 * description generation, capping each dimension. buildFacts calls buildTimeSpan, trimmedTop and
 * buildPeople independently, and buildRules separately cleans the optional rule text. Each helper
 * returns null rather than an empty value, and no state is kept between calls.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDescriptionFactsDto
import com.sysatra.core.model.AlbumDescriptionPeopleDto
import com.sysatra.core.model.AlbumDescriptionRulesDto
import com.sysatra.core.model.AlbumDescriptionTimeSegmentDto
import com.sysatra.core.model.AlbumDescriptionTimeSpanDto

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

object AlbumDescriptionFactsBuilder {
    const val MAX_TIME_SEGMENTS = 5
    /**
     * A gap of exactly 7 days still joins the current cluster. Only a gap of 8 or more days starts
     * a new one.
     */
    const val TIME_CLUSTER_GAP_DAYS = 7
    const val MAX_PLACES = 5
    const val MAX_PLACE_RUNES = 20

    fun buildFacts(
        takenAtMillis: List<Long>,
        topPlaceNames: List<String> = emptyList(),
        unnamedPersonCount: Int = 0,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): AlbumDescriptionFactsDto =
        AlbumDescriptionFactsDto(
            timeSpan = buildTimeSpan(takenAtMillis, zoneId),
            places = trimmedTop(topPlaceNames),
            people = buildPeople(unnamedPersonCount),
        )

    fun buildRules(aiRuleText: String?): AlbumDescriptionRulesDto =
        AlbumDescriptionRulesDto(
            aiRuleText = aiRuleText?.trim()?.takeIf { it.isNotEmpty() }?.take(50),
        )

    fun buildTimeSpan(
        takenAtMillis: List<Long>,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): AlbumDescriptionTimeSpanDto? {
        // Timestamps of 0 or below are dropped. Duplicate days are kept, so each remaining photo
        // adds one to its cluster's count.
        val sortedDays =
            takenAtMillis
                .filter { it > 0L }
                .sorted()
                .map { Instant.ofEpochMilli(it).atZone(zoneId).toLocalDate() }
        if (sortedDays.isEmpty()) return null

        val first = sortedDays.first()
        val last = sortedDays.last()
        val formatter = DateTimeFormatter.ISO_LOCAL_DATE
        // Group consecutive days into clusters split by gaps longer than TIME_CLUSTER_GAP_DAYS.
        val rawSegments = mutableListOf<Triple<LocalDate, LocalDate, Int>>()
        var segmentStart = sortedDays[0]
        var segmentEnd = sortedDays[0]
        var count = 1
        for (i in 1 until sortedDays.size) {
            val day = sortedDays[i]
            // The gap is measured from the segment's latest day, so photos taken every 5 days stay
            // in one cluster. The days-to-days conversion leaves the value unchanged. For example,
            // days 1, 3 and 12 give gaps of 2 and 9, which yields segments 1–3 (count 2) and 12
            // (count 1).
            val gap = TimeUnit.DAYS.convert(day.toEpochDay() - segmentEnd.toEpochDay(), TimeUnit.DAYS)
            if (gap > TIME_CLUSTER_GAP_DAYS) {
                rawSegments += Triple(segmentStart, segmentEnd, count)
                segmentStart = day
                segmentEnd = day
                count = 1
            } else {
                segmentEnd = day
                count++
            }
        }
        rawSegments += Triple(segmentStart, segmentEnd, count)
        // Too many clusters: keep the largest ones, back in date order.
        val merged =
            if (rawSegments.size <= MAX_TIME_SEGMENTS) {
                rawSegments
            } else {
                // The sort is stable, so among segments with equal counts the earlier ones
                // survive.
                rawSegments
                    .sortedByDescending { it.third }
                    .take(MAX_TIME_SEGMENTS)
                    .sortedBy { it.first }
            }
        // The overall start and end come from the first and last photo days, so they still cover
        // segments dropped by the cap.
        return AlbumDescriptionTimeSpanDto(
            start = formatter.format(first),
            end = formatter.format(last),
            segments = merged.map { (segStart, segEnd, _) ->
                AlbumDescriptionTimeSegmentDto(
                    start = formatter.format(segStart),
                    end = formatter.format(segEnd),
                )
            },
            truncated = if (rawSegments.size > MAX_TIME_SEGMENTS) true else null,
        )
    }

    /**
     * Blank entries are removed before the cap of 5, so they never take a slot. An empty result
     * becomes null.
     */
    fun trimmedTop(items: List<String>): List<String>? {
        val cleaned =
            items
                .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
                .take(MAX_PLACES)
                .map { it.take(MAX_PLACE_RUNES) }
        return cleaned.ifEmpty { null }
    }

    /**
     * 仅当存在未命名人物时附带人物维度；不枚举人名。
     */
    fun buildPeople(unnamedCount: Int): AlbumDescriptionPeopleDto? {
        // Negative input clamps to 0 and returns null, while 150 becomes 99.
        val count = unnamedCount.coerceIn(0, 99)
        if (count <= 0) return null
        return AlbumDescriptionPeopleDto(named = null, unnamedCount = count)
    }
}
