/*
 * Decides whether one media record belongs in a smart album, with no state of its own. matches
 * first rejects records that are unindexed, hidden by the user, folded, or (when the rule asks)
 * screenshots. A record that passes is judged either by the rule's person co-occurrence spec, if
 * one is present, or by requiring every allOf condition to pass. Person keywords are checked in
 * order: content labels, then a face count for group photos, then cluster ids from the context,
 * then a family-role fallback.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.PersonShareCooccurrenceSpec
import com.sysatra.core.model.SmartAlbumRule
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object SmartAlbumRuleEngine {
    private const val CONTENT_KIND_SCREEN_CAPTURE = "screenCapture"

    fun matches(
        record: SmartAlbumRuleMatchRecord,
        rule: SmartAlbumRule,
        context: SmartAlbumRuleContext = SmartAlbumRuleContext(emptyMap()),
    ): Boolean {
        // These gates run before any rule logic, so even a co-occurrence rule never matches an
        // unindexed, hidden or folded record.
        if (record.indexedAtMillis == null) return false
        if (record.userHiddenAtMillis != null) return false
        if (record.shouldFold) return false
        if (rule.excludesScreenshots && isScreenshot(record)) return false

        // When a co-occurrence spec is present it decides the result alone, and allOf is never
        // read.
        rule.personShareCooccurrence?.let { spec ->
            return matchesPersonShareCooccurrence(record, spec, context)
        }

        // Without this check, all() on an empty list would return true and every record would
        // match an empty rule.
        if (rule.conditions.allOf.isEmpty()) return false
        return rule.conditions.allOf.all { condition ->
            when (condition.type) {
                "person.cooccurrence" -> true
                "keyword" ->
                    matchesPersonKeyword(record, condition.equals ?: return false, context)

                "location.admin_area" ->
                    matchesAdminArea(record, condition.equals ?: return false)

                "location.place_name" ->
                    matchesPlaceName(record, condition.equals ?: return false)

                "date.within_days" -> {
                    val days = condition.value ?: return false
                    val taken = record.takenAtMillis ?: return false
                    // The window reaches back days times 86,400,000 ms from now; for example, a
                    // value of 7 keeps photos taken within the last 604,800,000 ms.
                    taken >= System.currentTimeMillis() - days * 86_400_000L
                }

                "date.after" -> {
                    val after = condition.after ?: return false
                    val takenDate = takenAtLocalDate(record) ?: return false
                    // The after bound is inclusive, so a photo taken on that date matches. The ISO
                    // parser is tried first, then the looser split parser.
                    val afterDate = parseIsoShortDate(after) ?: parseYmd(after) ?: return false
                    !takenDate.isBefore(afterDate)
                }

                "date.before" -> {
                    val before = condition.before ?: return false
                    val takenDate = takenAtLocalDate(record) ?: return false
                    // The before bound is exclusive and uses only the split parser, so a photo
                    // taken on that date fails.
                    val beforeDate = parseYmd(before) ?: return false
                    takenDate.isBefore(beforeDate)
                }

                "media.not_screenshot" -> !isScreenshot(record)
                else -> true
            }
        }
    }

    fun matchesPersonKeyword(
        record: SmartAlbumRuleMatchRecord,
        keyword: String,
        context: SmartAlbumRuleContext = SmartAlbumRuleContext(emptyMap()),
    ): Boolean {
        if (AlbumContentDimensionMatcher.matchesContentKeyword(keyword, record.visionTopLabelsJSON)) {
            return true
        }
        // Group photo keyword: needs at least two faces.
        if (keyword == "合照") {
            return record.faceCount >= 2
        }
        return matchesNamedPerson(record, keyword, context)
    }

    fun matchesPersonShareCooccurrence(
        record: SmartAlbumRuleMatchRecord,
        spec: PersonShareCooccurrenceSpec,
        context: SmartAlbumRuleContext = SmartAlbumRuleContext(emptyMap()),
    ): Boolean {
        // The loop stops once minimum names have matched. A minimum of zero or less still returns
        // true from the final check, even when the name list is empty.
        var matchCount = 0
        for (name in spec.names) {
            if (matchesPersonKeyword(record, name, context)) {
                matchCount++
                if (matchCount >= spec.minimum) return true
            }
        }
        return matchCount >= spec.minimum
    }

    private fun matchesNamedPerson(
        record: SmartAlbumRuleMatchRecord,
        displayName: String,
        context: SmartAlbumRuleContext,
    ): Boolean {
        // A context mapping takes precedence: if the name maps to clusters, only cluster overlap
        // counts and the family-role fallback is skipped.
        val mappedClusterIds = context.clusterIdsByDisplayName[displayName].orEmpty()
        if (mappedClusterIds.isNotEmpty()) {
            return record.personClusterIds.any { it in mappedClusterIds }
        }
        return when (displayName) {
            "妈妈", "爸爸", "宝宝", "奶奶", "爷爷" ->
                AlbumContentDimensionMatcher.matchesContentKeyword(displayName, record.visionTopLabelsJSON) ||
                    record.faceCount >= 1
            else -> false
        }
    }

    // Rough latitude/longitude bounding box of Yunnan province.
    private fun isInYunnan(record: SmartAlbumRuleMatchRecord): Boolean {
        val lat = record.latitude ?: return false
        val lon = record.longitude ?: return false
        // Both ranges are inclusive. A record with no coordinates falls through to the text checks
        // in matchesAdminArea.
        return lat in 21.0..29.5 && lon in 97.0..106.5
    }

    private fun matchesPlaceName(record: SmartAlbumRuleMatchRecord, place: String): Boolean {
        if (place.isEmpty()) return false
        // Any field that contains the place as a substring matches, ignoring case; country counts
        // only once geocoding has resolved.
        return record.placeClusterDisplayName?.contains(place, ignoreCase = true) == true ||
            record.placeName?.contains(place, ignoreCase = true) == true ||
            record.legacyPlaceName?.contains(place, ignoreCase = true) == true ||
            record.locality?.contains(place, ignoreCase = true) == true ||
            record.adminArea?.contains(place, ignoreCase = true) == true ||
            (record.geocodingResolved && record.country?.contains(place, ignoreCase = true) == true)
    }

    private fun matchesAdminArea(record: SmartAlbumRuleMatchRecord, area: String): Boolean {
        // Coordinates are checked before the text fields for this region.
        if (area.contains("云南")) {
            if (isInYunnan(record)) return true
            return record.legacyPlaceName?.contains("云南") == true ||
                record.placeName?.contains("云南") == true ||
                (record.isoCountryCode == "CN" && record.adminArea == "云南省") ||
                record.adminArea?.contains("云南") == true
        }
        // Other areas use case-sensitive substring checks over four text fields.
        return record.adminArea?.contains(area) == true ||
            record.country?.contains(area) == true ||
            record.legacyPlaceName?.contains(area) == true ||
            record.placeName?.contains(area) == true
    }

    /**
     * When the user marks a screen capture as a photo, it is no longer treated as a screenshot.
     */
    private fun isScreenshot(record: SmartAlbumRuleMatchRecord): Boolean =
        record.contentKindRaw == CONTENT_KIND_SCREEN_CAPTURE && !record.userMarkedAsPhoto

    private fun parseIsoShortDate(value: String): LocalDate? =
        runCatching { LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE) }.getOrNull()

    /**
     * Accepts unpadded month and day parts and ignores anything after the third part; an invalid
     * day such as 31 in a 30-day month yields null.
     */
    private fun parseYmd(value: String): LocalDate? {
        val parts = value.split("-")
        if (parts.size < 3) return null
        val y = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        val d = parts[2].toIntOrNull() ?: return null
        return runCatching { LocalDate.of(y, m, d) }.getOrNull()
    }

    private fun takenAtLocalDate(record: SmartAlbumRuleMatchRecord): LocalDate? {
        val millis = record.takenAtMillis ?: return null
        // The device's default zone is used, so the date a photo falls on can change with the time
        // zone.
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
    }
}
