/*
 * Filters a pool of photo records by one free-text query, trying a fixed chain of interpreters in
 * turn: date phrases or a four-digit year, media-type keywords, known person names, place text,
 * content dimensions, and then display hints. Each stage either claims the query and returns, or
 * falls through to the next one. A Result holds the matched ids in pool order, or an empty list
 * with a reason that tells the caller why nothing matched. Nothing is kept between calls, and date
 * ranges come from a Calendar built for each call from the current clock.
 */
package com.sysatra.feature.albums

import java.util.Calendar
import java.util.Locale

/** 照片池内本地搜索（时间/日期、类型、人物、地点、内容）。 */
object AlbumAddPhotosPoolSearch {

    enum class EmptyReason {
        NONE,
        NO_RESULTS,
        NATURAL_LANGUAGE_UNAVAILABLE,
        CONTENT_NO_MATCH,
        CONTENT_UNSUPPORTED,
    }

    data class Record(
        val localAssetId: String,
        val dateTakenMillis: Long,
        val placeText: String?,
        val personNames: List<String>,
        val visionTopLabelsJSON: String?,
        val faceCount: Int,
        val isVideo: Boolean,
        val isLivePhoto: Boolean,
        val displayHint: String?,
    )

    data class Result(
        val matchedLocalIds: List<String>,
        val emptyReason: EmptyReason = EmptyReason.NONE,
        val contentDimensionName: String? = null,
    )

    /**
     * A blank query returns every id. Date, media and person stages return NO_RESULTS even when
     * nothing matches, so later stages never see that query. The place and display-hint stages
     * fall through when they match nothing.
     */
    fun search(query: String, records: List<Record>): Result {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            return Result(records.map { it.localAssetId })
        }
        if (records.isEmpty()) {
            return Result(emptyList(), EmptyReason.NO_RESULTS)
        }

        parseDateRange(trimmed)?.let { range ->
            val matched = records.filter { it.dateTakenMillis in range }
            return if (matched.isEmpty()) {
                Result(emptyList(), EmptyReason.NO_RESULTS)
            } else {
                Result(matched.map { it.localAssetId })
            }
        }

        parseMediaFilter(trimmed)?.let { predicate ->
            val matched = records.filter(predicate)
            return if (matched.isEmpty()) {
                Result(emptyList(), EmptyReason.NO_RESULTS)
            } else {
                Result(matched.map { it.localAssetId })
            }
        }

        matchPersons(trimmed, records)?.let { matched ->
            return if (matched.isEmpty()) {
                Result(emptyList(), EmptyReason.NO_RESULTS)
            } else {
                Result(matched.map { it.localAssetId })
            }
        }

        /**
         * The whole trimmed query must appear in placeText, compared without case. Records with no
         * place text never match.
         */
        records.filter { matchesPlace(it, trimmed) }.takeIf { it.isNotEmpty() }?.let { matched ->
            return Result(matched.map { it.localAssetId })
        }

        /**
         * matchContent returns null only when the query names no content dimension. Otherwise its
         * Result, empty or not, ends the search.
         */
        matchContent(trimmed, records)?.let { return it }

        /**
         * This runs before the display-hint match, so a query of three or more words never reaches
         * that match.
         */
        if (looksLikeNaturalLanguage(trimmed)) {
            return Result(emptyList(), EmptyReason.NATURAL_LANGUAGE_UNAVAILABLE)
        }

        records
            .filter { it.displayHint?.contains(trimmed, ignoreCase = true) == true }
            .takeIf { it.isNotEmpty() }
            ?.let { matched ->
                return Result(matched.map { it.localAssetId })
            }

        /**
         * These terms are checked only after every other stage has failed, and only by whole-query
         * equality.
         */
        if (unsupportedContentTerms.any { trimmed.equals(it, ignoreCase = true) }) {
            return Result(emptyList(), EmptyReason.CONTENT_UNSUPPORTED)
        }

        return Result(emptyList(), EmptyReason.NO_RESULTS)
    }

    private val unsupportedContentTerms = setOf("发票", "收据", "账单", "小票", "receipt", "invoice")

    /**
     * A record must satisfy every matched dimension, not just one. For example, two dimensions and
     * a record matching only one of them means the record is dropped.
     */
    private fun matchContent(query: String, records: List<Record>): Result? {
        val dimensions = AlbumContentDimensionMatcher.matchedDimensions(query)
        if (dimensions.isEmpty()) return null
        val matched =
            records.filter { record ->
                dimensions.all { dim ->
                    if (AlbumContentDimensionMatcher.recordMatchesDimension(record.visionTopLabelsJSON, dim)) {
                        true
                    } else {
                        // "baby" 维度在标签未命中时，有人脸即视为命中
                        dim.id == "baby" && record.faceCount >= 1
                    }
                }
            }
        // The list is non-empty here because of the early return above, so first() cannot throw.
        val first = dimensions.first()
        return if (matched.isEmpty()) {
            Result(emptyList(), EmptyReason.CONTENT_NO_MATCH, first.displayName)
        } else {
            Result(matched.map { it.localAssetId })
        }
    }

    /**
     * Collects every distinct trimmed name in the pool, longest first. It returns null when the
     * pool has no names or the query contains none, which lets later stages run. For example, with
     * names "Anna Lee" and "Anna" and the query "Anna Lee", only "Anna Lee" is matched.
     */
    private fun matchPersons(query: String, records: List<Record>): List<Record>? {
        val names =
            records.flatMap { it.personNames }
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .sortedByDescending { it.length }
        if (names.isEmpty()) return null

        // 长名优先匹配，命中部分替换为空格，避免短名重复命中
        val matchedNames = mutableListOf<String>()
        var remaining = query
        for (name in names) {
            val idx = remaining.indexOf(name, ignoreCase = true)
            if (idx >= 0) {
                matchedNames.add(name)
                // Only the first occurrence of each name is blanked out of the query.
                remaining = remaining.replaceRange(idx, idx + name.length, " ")
            }
        }
        if (matchedNames.isEmpty()) return null

        // Each kept record must carry every matched name.
        return records.filter { record ->
            matchedNames.all { name ->
                record.personNames.any { it.equals(name, ignoreCase = true) }
            }
        }
    }

    private fun matchesPlace(record: Record, query: String): Boolean {
        val place = record.placeText ?: return false
        return place.contains(query, ignoreCase = true)
    }

    /**
     * Video is checked before live, so a query such as "live video" selects videos.
     */
    private fun parseMediaFilter(query: String): ((Record) -> Boolean)? {
        val q = query.lowercase(Locale.ROOT)
        if (listOf("视频", "video", "影片").any { containsKeyword(q, it) }) {
            return { it.isVideo }
        }
        if (listOf("live photo", "live", "实况", "动图").any { containsKeyword(q, it) }) {
            return { it.isLivePhoto }
        }
        return null
    }

    // A Latin keyword counts only as a whole word (a plural too), so a name such as "Oliver" is no
    // live-photo query; CJK keywords have no word breaks and match anywhere.
    private fun containsKeyword(q: String, keyword: String): Boolean =
        if (keyword.first() !in 'a'..'z') q.contains(keyword)
        else Regex("(?<![a-z])" + Regex.escape(keyword) + "s?(?![a-z])").containsMatchIn(q)

    /**
     * "Today" is inclusive up to now. The other ranges are half-open, ending at the start of the
     * next period. Times use the default time zone.
     */
    private fun parseDateRange(query: String): LongRange? {
        val cal = Calendar.getInstance(Locale.CHINA)
        val now = System.currentTimeMillis()

        if (query.matches("今天", "today")) {
            val start = startOfDay(cal, now)
            return start..now
        }
        if (query.matches("昨天", "yesterday")) {
            cal.timeInMillis = startOfDay(cal, now)
            cal.add(Calendar.DAY_OF_YEAR, -1)
            val start = cal.timeInMillis
            cal.add(Calendar.DAY_OF_YEAR, 1)
            return start until cal.timeInMillis
        }
        // The day is set to 1 before moving back a month, so a month's last day is not clamped.
        // For example, 31 March becomes 1 March, giving the range 1 February until 1 March.
        if (query.matches("上个月", "last month")) {
            cal.timeInMillis = now
            cal.set(Calendar.DAY_OF_MONTH, 1)
            zeroTime(cal)
            cal.add(Calendar.MONTH, -1)
            val start = cal.timeInMillis
            cal.add(Calendar.MONTH, 1)
            return start until cal.timeInMillis
        }
        if (query.matches("去年", "last year")) {
            cal.timeInMillis = now
            val year = cal.get(Calendar.YEAR)
            cal.set(year - 1, Calendar.JANUARY, 1, 0, 0, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val start = cal.timeInMillis
            cal.set(year, Calendar.JANUARY, 1, 0, 0, 0)
            return start until cal.timeInMillis
        }
        // Only a whole query from 1900 to 2099 counts as a year.
        Regex("^(20\\d{2}|19\\d{2})$").matchEntire(query.trim())?.let { match ->
            val year = match.groupValues[1].toInt()
            cal.set(year, Calendar.JANUARY, 1, 0, 0, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val start = cal.timeInMillis
            cal.set(year + 1, Calendar.JANUARY, 1, 0, 0, 0)
            return start until cal.timeInMillis
        }
        return null
    }

    /**
     * Marks queries of three or more words, or ones containing the listed connectives, such as
     * "cat and dog". The Chinese markers match anywhere, but the English ones only as whole words.
     */
    private fun looksLikeNaturalLanguage(query: String): Boolean {
        val words = query.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.size >= 3) return true
        return listOf("和", "与", "的", "在").any { query.contains(it) } ||
            listOf("and", "with", "the").any { marker -> words.any { it.equals(marker, ignoreCase = true) } }
    }

    /**
     * Tests case-insensitive equality with any candidate. It does no regex matching.
     */
    private fun String.matches(vararg candidates: String): Boolean =
        candidates.any { equals(it, ignoreCase = true) }

    /**
     * Changes the given calendar as a side effect, and callers rely on its new state afterwards.
     */
    private fun startOfDay(cal: Calendar, millis: Long): Long {
        cal.timeInMillis = millis
        zeroTime(cal)
        return cal.timeInMillis
    }

    private fun zeroTime(cal: Calendar) {
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
    }
}
