/*
 * Answers photo timeline searches in three ways: by distance from a coordinate, by a free-text
 * query, and by a scene chip id. The text search turns the query into a few candidate terms and
 * runs them through a fixed cascade: date range, media type, named people, vision-label content,
 * place text, combo and rule-based predicates, then display-name keywords. The first stage that
 * yields photos wins. An empty outcome carries a reason that tells a natural-language query, an
 * unmatched content word and a plain miss apart. The nearby search computes great-circle distances
 * and lets NearbyRadiusPolicy settle the radius.
 */
package com.sysatra.feature.timeline

import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object TimelineSearchEngine {
    /**
     * Mean Earth radius, so every distance here treats the Earth as a sphere.
     */
    private const val EARTH_RADIUS_METERS = 6_371_000.0

    /**
     * Photos without both a latitude and a longitude are left out, and the result is ordered
     * nearest first; when no photo is geotagged the policy is never consulted.
     */
    fun searchNearby(
        latitude: Double,
        longitude: Double,
        records: List<TimelinePhoto>,
        preferredRadiusMeters: Double = 100.0,
    ): TimelineSearchResult {
        // Each distance is computed once here and reused by both the radius probe and the final
        // filter.
        val geoRecords = records.mapNotNull { photo ->
            val lat = photo.latitude
            val lon = photo.longitude
            if (lat == null || lon == null) {
                null
            } else {
                photo to haversineMeters(latitude, longitude, lat, lon)
            }
        }
        if (geoRecords.isEmpty()) {
            return TimelineSearchResult(records = emptyList(), emptyReason = TimelineSearchEmptyReason.NO_RESULTS)
        }
        // The policy picks a radius, asking whether any photo lies within a candidate radius.
        val resolvedRadius = NearbyRadiusPolicy.resolveRadiusMeters(
            preferredMeters = preferredRadiusMeters,
        ) { radius ->
            geoRecords.any { (_, distance) -> distance <= radius }
        }
        // The resolved radius may differ from the preferred one, so the filter must use the value
        // the policy returned.
        val nearby = geoRecords
            .filter { (_, distance) -> distance <= resolvedRadius }
            .sortedBy { (_, distance) -> distance }
            .map { (photo, _) -> photo }
        return if (nearby.isEmpty()) {
            TimelineSearchResult(records = emptyList(), emptyReason = TimelineSearchEmptyReason.NO_RESULTS)
        } else {
            TimelineSearchResult(records = nearby)
        }
    }

    /**
     * Haversine formula: a is the squared half-chord between the points, and c is their angular
     * distance in radians. For two points 0.001° of latitude apart on one meridian, c is about
     * 1.745e-5, which gives about 111 m.
     */
    private fun haversineMeters(
        latitude1: Double,
        longitude1: Double,
        latitude2: Double,
        longitude2: Double,
    ): Double {
        val latitudeDistance = Math.toRadians(latitude2 - latitude1)
        val longitudeDistance = Math.toRadians(longitude2 - longitude1)
        val startLatitude = Math.toRadians(latitude1)
        val endLatitude = Math.toRadians(latitude2)
        val a = sin(latitudeDistance / 2) * sin(latitudeDistance / 2) +
            cos(startLatitude) * cos(endLatitude) *
            sin(longitudeDistance / 2) * sin(longitudeDistance / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return EARTH_RADIUS_METERS * c
    }

    /**
     * The stages run in a fixed order and the first non-empty one returns, so a query that parses
     * as a date or a media type never reaches place matching.
     */
    fun search(
        query: String,
        records: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String> = emptyMap(),
        personIndex: TimelinePersonSearchIndex = TimelinePersonSearchIndex(),
        placeTextByPhotoId: Map<Long, String> = emptyMap(),
    ): TimelineSearchResult {
        // A blank or whitespace-only query ends here, before normalization.
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            return TimelineSearchResult(records = emptyList(), emptyReason = TimelineSearchEmptyReason.NO_RESULTS)
        }
        val normalized = SearchQueryNormalizer.normalize(trimmed)
        // Terms are, in order: the normalized query, the raw trimmed query if it differs, and the
        // normalized query with stop words removed.
        val terms = candidateSearchTerms(primary = normalized, fallback = trimmed)

        for (term in terms) {
            // A term that parses as a date but matches no photo does not stop the search; later
            // terms and stages are still tried.
            val range = parseDateRange(term) ?: continue
            val matched = records.filter { it.dateTakenMillis in range }
            if (matched.isNotEmpty()) {
                return TimelineSearchResult(records = matched)
            }
        }

        // The first term that names a media type decides the result even if no photo passes the
        // filter, so the later stages are skipped.
        terms.firstNotNullOfOrNull { term ->
            parseMediaFilter(term)?.let { filter -> filter to term }
        }?.let { (filter, _) ->
            return TimelineSearchResult(records = records.filter(filter))
        }

        // A person match counts only if at least one photo contains every named person; otherwise
        // the next term is tried.
        terms.firstNotNullOfOrNull { term ->
            parsePersons(term, records, personIndex)?.takeIf { it.isNotEmpty() }?.let { person -> person to term }
        }?.let { (people, _) ->
            return TimelineSearchResult(records = people)
        }

        // An empty content result is kept and returned only if no place matches.
        var contentUnsupported: TimelineSearchResult? = null
        for (term in terms) {
            val content = searchContent(term, records) ?: continue
            if (content.records.isNotEmpty()) {
                return content
            }
            // Only the first term that names a content dimension is checked. Its empty
            // CONTENT_NO_MATCH result is held so place matching can still take precedence.
            contentUnsupported = content
            break
        }

        // Place needles come from each term in turn and are matched against the locality and place
        // text kept for each photo id.
        terms.forEach { term ->
            val needles = SearchPlaceQuery.needles(term)
            val place = records.filter {
                SearchPlaceQuery.matches(
                    locality = localityByPhotoId[it.id],
                    placeText = placeTextByPhotoId[it.id],
                    needles = needles,
                )
            }
            if (place.isNotEmpty()) {
                return TimelineSearchResult(records = place)
            }
        }

        // A recognized content word with no matching photos ends the search here, before the
        // predicate parsers run.
        contentUnsupported?.let { return it }

        // The combo and rule-based parsers receive the raw trimmed query, not the normalized
        // terms.
        SearchQueryComboParser.parse(trimmed)?.let { predicate ->
            val scored = SearchPredicateExecutor.execute(
                predicate = predicate,
                records = records,
                localityByPhotoId = localityByPhotoId,
                personIndex = personIndex,
                placeTextByPhotoId = placeTextByPhotoId,
            )
            if (scored.isNotEmpty()) {
                return TimelineSearchResult(records = scored)
            }
        }

        SearchPredicateOpenQueryParser.ruleBasedParse(trimmed)?.let { predicate ->
            val scored = SearchPredicateExecutor.execute(
                predicate = predicate,
                records = records,
                localityByPhotoId = localityByPhotoId,
                personIndex = personIndex,
                placeTextByPhotoId = placeTextByPhotoId,
            )
            if (scored.isNotEmpty()) {
                return TimelineSearchResult(records = scored)
            }
        }

        // A query that looks like a sentence stops here without reaching keyword matching. For
        // example, "photos of my dog" has four tokens.
        if (looksLikeNaturalLanguage(trimmed)) {
            return TimelineSearchResult(
                records = emptyList(),
                emptyReason = TimelineSearchEmptyReason.NATURAL_LANGUAGE_UNAVAILABLE,
            )
        }

        // Display names are matched as case-insensitive substrings of the raw trimmed query;
        // photos with no name never match.
        val keyword = records.filter { photo ->
            photo.displayName?.contains(trimmed, ignoreCase = true) == true
        }
        if (keyword.isNotEmpty()) {
            return TimelineSearchResult(records = keyword)
        }

        val emptyReason = if (PhotoContentSearchDimensions.looksLikeUnsupportedContentKeyword(normalized)) {
            TimelineSearchEmptyReason.CONTENT_UNSUPPORTED
        } else {
            TimelineSearchEmptyReason.NO_RESULTS
        }
        return TimelineSearchResult(records = emptyList(), emptyReason = emptyReason)
    }

    /**
     * Returns one to three distinct terms: a blank primary or fallback is skipped, and the
     * stripped form is added only if it is not already present.
     */
    private fun candidateSearchTerms(primary: String, fallback: String): List<String> {
        val terms = mutableListOf<String>()
        if (primary.isNotBlank()) {
            terms.add(primary)
        }
        if (fallback != primary && fallback.isNotBlank()) {
            terms.add(fallback)
        }
        val stripped = SearchQueryNormalizer.stripStopWords(primary)
        if (stripped != null && !terms.contains(stripped)) {
            terms.add(stripped)
        }
        return terms
    }

    /**
     * Returns null when the query names no content dimension, which search takes to mean this is
     * not a content query. A photo must satisfy every named dimension, and a photo with no decoded
     * labels never matches.
     */
    private fun searchContent(query: String, records: List<TimelinePhoto>): TimelineSearchResult? {
        val dimensions = PhotoContentSearchDimensions.matchedDimensions(query)
        if (dimensions.isEmpty()) {
            return null
        }
        val matched = records.filter { photo ->
            val labels = VisionTopLabelsDecoder.decodeLabels(photo.visionTopLabelsJSON)
            if (labels.isEmpty()) {
                false
            } else {
                dimensions.all { dimension ->
                    PhotoContentSearchDimensions.recordMatches(dimension, labels)
                }
            }
        }
        // The empty result is labeled with the first matched dimension only.
        val primary = dimensions.first()
        return if (matched.isEmpty()) {
            TimelineSearchResult(
                records = emptyList(),
                emptyReason = TimelineSearchEmptyReason.CONTENT_NO_MATCH,
                contentDimensionName = primary.displayName,
            )
        } else {
            TimelineSearchResult(records = matched)
        }
    }

    /**
     * Returns null when the index has no named groups or no name occurs in the query. Otherwise it
     * keeps the photos that appear in every matched group's media set; with groups X→{1,2} and
     * Y→{2,3}, a query naming both yields only photo 2.
     */
    private fun parsePersons(
        query: String,
        records: List<TimelinePhoto>,
        personIndex: TimelinePersonSearchIndex,
    ): List<TimelinePhoto>? {
        val groups = personIndex.namedGroups
        if (groups.isEmpty()) {
            return null
        }
        var remaining = query
        val matchedGroups = mutableListOf<NamedPersonGroup>()

        // Longer names first, so a matched name is blanked out before its shorter parts are tried.
        groups.sortedByDescending { it.displayName.length }.forEach { group ->
            val name = group.displayName.trim()
            if (name.isEmpty()) {
                return@forEach
            }
            val index = remaining.indexOf(name, ignoreCase = true)
            if (index >= 0) {
                matchedGroups.add(group)
                // The name is replaced with a space so the text on either side does not merge.
                // With groups "AB" and "A", once "AB" is blanked out, "A" can no longer match
                // inside it.
                remaining = buildString {
                    append(remaining.substring(0, index))
                    append(" ")
                    append(remaining.substring(index + name.length))
                }
            }
        }
        if (matchedGroups.isEmpty()) {
            return null
        }

        // A matched group whose cluster has no media entry gives an empty set, so the intersection
        // is empty.
        val idSets = matchedGroups.map { group ->
            personIndex.mediaIdsByClusterId[group.clusterId].orEmpty()
        }
        return records.filter { photo ->
            idSets.all { ids -> ids.contains(photo.id) }
        }
    }

    /**
     * Runs the chip's predicate through the shared executor. An unknown chip gives NO_RESULTS, and
     * an empty match gives CONTENT_NO_MATCH, labeled with the content dimension whose id equals
     * the chip id, or null if none does.
     */
    fun searchChip(
        chipId: String,
        records: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String> = emptyMap(),
        personIndex: TimelinePersonSearchIndex = TimelinePersonSearchIndex(),
        placeTextByPhotoId: Map<Long, String> = emptyMap(),
    ): TimelineSearchResult {
        val predicate = PhotoContentSceneChipIndex.predicateForChip(chipId)
            ?: return TimelineSearchResult(records = emptyList(), emptyReason = TimelineSearchEmptyReason.NO_RESULTS)
        val matched = SearchPredicateExecutor.execute(
            predicate = predicate,
            records = records,
            localityByPhotoId = localityByPhotoId,
            personIndex = personIndex,
            placeTextByPhotoId = placeTextByPhotoId,
        )
        if (matched.isEmpty()) {
            val label = PhotoContentSearchDimensions.all
                .find { dimension -> dimension.id == chipId }
                ?.displayName
            return TimelineSearchResult(
                records = emptyList(),
                emptyReason = TimelineSearchEmptyReason.CONTENT_NO_MATCH,
                contentDimensionName = label,
            )
        }
        return TimelineSearchResult(records = matched)
    }

    /**
     * Internal wrappers give module code access to the private person and date parsers.
     */
    internal fun parsePersonsForPredicate(
        query: String,
        records: List<TimelinePhoto>,
        personIndex: TimelinePersonSearchIndex,
    ): List<TimelinePhoto>? = parsePersons(query, records, personIndex)

    internal fun parseDateRangeForPredicate(query: String): LongRange? = parseDateRange(query)

    /**
     * Four or more tokens count as natural language on their own. "sunset at beach" has three
     * tokens and no marker, so it is false, while "dog and cat" is true through "and".
     */
    internal fun looksLikeNaturalLanguage(query: String): Boolean {
        val tokens = query.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (tokens.size >= 4) {
            return true
        }
        // Chinese markers are matched anywhere in the query; English markers must be whole tokens,
        // matched case-insensitively.
        return listOf("和", "与", "的", "在").any { marker -> query.contains(marker) } ||
            listOf("and", "with", "the").any { marker ->
                tokens.any { token -> token.equals(marker, ignoreCase = true) }
            }
    }

    /**
     * Checks run in order, so a query that names both video and live gets the video filter. The
     * live filter leaves videos out, and the selfie keywords match as plain substrings.
     */
    private fun parseMediaFilter(query: String): ((TimelinePhoto) -> Boolean)? {
        val text = query.lowercase()
        return when {
            listOf("视频", "video", "影片").any { text.containsMediaKeyword(it) } -> { photo -> photo.isVideo }
            listOf("live photo", "live", "实况").any { text.containsMediaKeyword(it) } -> { photo -> photo.isLivePhoto && !photo.isVideo }
            listOf("自拍", "selfie").any { text == it || text.contains(it) } -> { photo -> photo.isSelfie() }
            else -> null
        }
    }

    // A Latin keyword counts only as a whole word (a plural too), so a name such as "Oliver" or
    // "Liverpool" is no live-photo query; CJK keywords have no word breaks and match anywhere.
    private fun String.containsMediaKeyword(keyword: String): Boolean =
        if (keyword.first() !in 'a'..'z') contains(keyword)
        else Regex("(?<![a-z])" + Regex.escape(keyword) + "s?(?![a-z])").containsMatchIn(this)

    /**
     * Any detected face is enough, so any photo with a face counts; otherwise a vision label id
     * containing "selfie" or "portrait" decides.
     */
    private fun TimelinePhoto.isSelfie(): Boolean {
        if (faceCount >= 1) {
            return true
        }
        return VisionTopLabelsDecoder.decodeLabels(visionTopLabelsJSON).any { label ->
            val identifier = label.id.lowercase()
            identifier.contains("selfie") || identifier.contains("portrait")
        }
    }

    /**
     * Keywords match as substrings and are tested in order: today, yesterday, last month, last
     * year, then a bare year. "today" runs from midnight up to and including now; every other
     * range is half-open. The calendar uses the default time zone.
     */
    internal fun parseDateRange(query: String): LongRange? {
        val calendar = Calendar.getInstance(Locale.CHINA)
        val now = Date()
        val nowMillis = now.time

        fun matches(vararg tokens: String): Boolean {
            val text = query.lowercase()
            return tokens.any { token ->
                text == token.lowercase() || text.contains(token.lowercase())
            }
        }

        if (matches("今天", "today")) {
            val start = calendar.startOfDay(nowMillis)
            return start..nowMillis
        }

        // The date steps back from today's midnight and then forward again. On January 1 this
        // gives all of December 31 of the previous year.
        if (matches("昨天", "yesterday")) {
            val start = calendar.startOfDay(nowMillis)
            calendar.timeInMillis = start
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            val yesterdayStart = calendar.timeInMillis
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            return yesterdayStart until calendar.timeInMillis
        }

        // On March 15 this gives February 1 00:00 until March 1 00:00. In January the start rolls
        // back to December 1 of the previous year.
        if (matches("上个月", "last month")) {
            calendar.time = now
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.add(Calendar.MONTH, -1)
            val start = calendar.timeInMillis
            calendar.add(Calendar.MONTH, 1)
            return start until calendar.timeInMillis
        }

        if (matches("去年", "last year")) {
            calendar.time = now
            val currentYear = calendar.get(Calendar.YEAR)
            // This six-argument set leaves milliseconds unchanged, so they are cleared separately.
            calendar.set(currentYear - 1, Calendar.JANUARY, 1, 0, 0, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val start = calendar.timeInMillis
            calendar.set(currentYear, Calendar.JANUARY, 1, 0, 0, 0)
            return start until calendar.timeInMillis
        }

        // A bare year such as "2021" covers that whole calendar year.
        val trimmed = query.filter { it.isDigit() }
        val year = trimmed.toIntOrNull()
        if (year != null && year in 1990..2100 && query.trim().all { it.isDigit() }) {
            calendar.set(year, Calendar.JANUARY, 1, 0, 0, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val start = calendar.timeInMillis
            calendar.set(year + 1, Calendar.JANUARY, 1, 0, 0, 0)
            return start until calendar.timeInMillis
        }

        return null
    }

    /**
     * Moves the receiver calendar itself to midnight, so later arithmetic in parseDateRange starts
     * from that instant.
     */
    private fun Calendar.startOfDay(timeMillis: Long): Long {
        timeInMillis = timeMillis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        return timeInMillis
    }

    /**
     * Each suggestion hits one of the checks above: two date keywords, the "实况" live-photo keyword
     * and the selfie keyword.
     */
    val defaultSuggestions: List<String> = listOf(
        "今天",
        "上个月",
        "实况照片",
        "自拍",
    )
}
