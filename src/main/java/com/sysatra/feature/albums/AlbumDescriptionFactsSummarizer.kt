/*
 * Turns album description facts and optional rules into an ordered list of summary parts, and
 * decides whether freshly computed facts have grown beyond a stored snapshot. summaryParts appends
 * parts in a fixed order: time, places, people, then either event-collect rules or free-text AI
 * rule text. factsChanged runs a chain of private growth checks and returns true at the first one
 * that fires. Time values are plain strings, so every ordering comparison here is lexicographic.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDescriptionFactsDto
import com.sysatra.core.model.AlbumDescriptionRulesDto
import com.sysatra.core.model.AlbumDescriptionTimeSegmentDto
import com.sysatra.core.model.AlbumDescriptionTimeSpanDto

object AlbumDescriptionFactsSummarizer {

    fun summaryParts(
        facts: AlbumDescriptionFactsDto,
        rules: AlbumDescriptionRulesDto? = null,
    ): List<AlbumDescriptionSummaryPart> {
        val parts = mutableListOf<AlbumDescriptionSummaryPart>()
        val timeSpan = facts.timeSpan
        if (timeSpan != null) {
            val segments = timeSpan.segments.orEmpty()
            val start = timeSpan.start
            val end = timeSpan.end
            when {
                // A single segment is shown as its own range text, while several segments collapse
                // into a count plus a truncation flag instead of being listed.
                segments.size == 1 -> parts += AlbumDescriptionSummaryPart.Literal(segments.first().rangeText())
                segments.isNotEmpty() -> parts += AlbumDescriptionSummaryPart.TimeSegments(
                    segments.size,
                    timeSpan.truncated == true,
                )
                // Example: start "2021" and end "2021" yields just "2021", while start "2020" and
                // end "2021" yields "2020–2021" via rangeText. An end without a start adds
                // nothing.
                start != null && end != null && start == end -> parts += AlbumDescriptionSummaryPart.Literal(start)
                start != null && end != null -> parts += AlbumDescriptionSummaryPart.Literal(
                    AlbumDescriptionTimeSegmentDto(start = start, end = end).rangeText(),
                )
                start != null -> parts += AlbumDescriptionSummaryPart.Literal(start)
            }
        }

        facts.places?.takeIf { it.isNotEmpty() }?.let {
            parts += AlbumDescriptionSummaryPart.Places(it)
        }

        val people = facts.people
        // Empty names are dropped, so blank entries alone never produce a People part.
        val namedPeople = people?.named.orEmpty().filter { it.isNotEmpty() }
        val unclaimedCount = people?.unnamedCount ?: 0
        if (namedPeople.isNotEmpty() || unclaimedCount > 0) {
            parts += AlbumDescriptionSummaryPart.People(
                namedPeople,
                unclaimedCount,
            )
        }

        val eventRules = rules?.eventCollect
        if (eventRules != null) {
            val dateWindow = eventRules.dateWindow?.takeIf { it.isNotEmpty() }
            val peopleText = eventRules.peopleText?.takeIf { it.isNotEmpty() }
            val include = eventRules.includeScreenshots
            val part = AlbumDescriptionSummaryPart.EventRules(
                dateWindow,
                peopleText,
                include,
            )
            // The part is added only when at least one field is still non-null after empty strings
            // were turned into null.
            if (part.dateWindow != null || part.peopleText != null || part.includeScreenshots != null) {
                parts += part
            }
        } else {
            // aiRuleText is consulted only when there are no event-collect rules.
            rules?.aiRuleText?.takeIf { it.isNotEmpty() }?.let {
                parts += AlbumDescriptionSummaryPart.Literal(it)
            }
        }

        return parts
    }

    fun factsChanged(
        current: AlbumDescriptionFactsDto,
        stored: AlbumDescriptionFactsDto?,
        currentNamedPeople: List<String>,
        baselineNamedPeople: List<String>?,
    ): Boolean {
        // Without a stored snapshot there is no baseline, so nothing counts as changed.
        if (stored == null) return false

        if (timeSpanExtended(current.timeSpan, stored.timeSpan)) return true
        if (hasNew(current.places, stored.places)) return true
        // Named people come from the separate parameters, not from current.people.named, and a
        // null baseline turns this check off.
        if (localPeopleGrew(currentNamedPeople, baselineNamedPeople)) return true

        if (unnamedGrew(
                current.people?.unnamedCount,
                stored.people?.unnamedCount,
            )
        ) {
            return true
        }

        return false
    }

    private fun AlbumDescriptionTimeSegmentDto.rangeText(): String {
        // A segment without a start renders as an empty string, and an end equal to the start is
        // not repeated.
        val s = start ?: return ""
        val e = end
        return if (e != null && e != s) "$s\u2013$e" else s
    }

    private fun timeSpanExtended(
        current: AlbumDescriptionTimeSpanDto?,
        stored: AlbumDescriptionTimeSpanDto?,
    ): Boolean {
        if (current == null || stored == null) return false
        val cs = current.start
        val ss = stored.start
        // Example: current start "2020-01" against stored "2020-03" counts as extension; this
        // matches chronology only if the string format sorts that way.
        if (cs != null && ss != null && cs < ss) return true
        val ce = current.end
        val se = stored.end
        if (ce != null && se != null && ce > se) return true
        val curSegs = current.segments.orEmpty()
        val storedSegs = stored.segments.orEmpty()
        // Segments are compared only when both sides have some; a current segment missing start or
        // end overlaps nothing, so it alone counts as extension.
        if (curSegs.isNotEmpty() && storedSegs.isNotEmpty()) {
            // Extended when some current segment overlaps none of the stored ones.
            return curSegs.any { seg -> storedSegs.none { rangesOverlap(it, seg) } }
        }
        return false
    }

    private fun rangesOverlap(a: AlbumDescriptionTimeSegmentDto, b: AlbumDescriptionTimeSegmentDto): Boolean {
        val aStart = a.start ?: return false
        val aEnd = a.end ?: return false
        val bStart = b.start ?: return false
        val bEnd = b.end ?: return false
        // Closed-interval test: a segment ending "2021-05" and another starting "2021-05" overlap.
        return aStart <= bEnd && bStart <= aEnd
    }

    private fun hasNew(current: List<String>?, stored: List<String>?): Boolean {
        // A null or empty current list never counts as new, while a null stored list makes any
        // current entry new.
        if (current.isNullOrEmpty()) return false
        val storedSet = stored.orEmpty().toSet()
        return current.any { it !in storedSet }
    }

    private fun localPeopleGrew(current: List<String>, stored: List<String>?): Boolean {
        if (stored == null || current.isEmpty()) return false
        val storedSet = stored.toSet()
        return current.any { it !in storedSet }
    }

    private fun unnamedGrew(current: Int?, stored: Int?): Boolean {
        // Example: current 3 against stored 2 is growth; current 1 with stored null also counts,
        // but current 0 with stored null does not.
        if (current != null && stored != null && current > stored) return true
        return current != null && current > 0 && stored == null
    }
}
