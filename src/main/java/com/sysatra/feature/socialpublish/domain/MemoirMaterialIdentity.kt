package com.sysatra.feature.socialpublish.domain

/**
 * Identity scheme for Moments → 回忆录 material dedupe.
 *
 * - [contentKey]: trimmed, lowercased, whitespace and punctuation removed.
 * - [postDateKey]: the override day key in preference to the
 *   `determined…` triple, then a stable `undated` literal so two captions
 *   both missing a date still match each other.
 * - [key] composes the two (delimiter `|`). Platform is not part of the key.
 */
object MemoirMaterialIdentity {

    /**
     * Example key: caption " Hello, World! " dated 2023/5/7 gives "helloworld|2023-05-07". A
     * caption of only spaces or punctuation gives an empty content key, so such captions match on
     * date alone.
     */
    private const val UNDATED = "undated"

    /** The identity for one Moments-derived record or candidate. */
    fun key(
        caption: String,
        determinedYear: Int?,
        determinedMonth: Int?,
        determinedDay: Int?,
        overrideEpochDay: String?,
    ): String =
        "${contentKey(caption)}|${postDateKey(determinedYear, determinedMonth, determinedDay, overrideEpochDay)}"

    /** Trimmed, lowercased, whitespace and punctuation removed. */
    fun contentKey(caption: String): String = caption.trim().lowercase()
        .filterNot { it.isWhitespace() || it.isPunctuation() }

    /**
     * Day key in preference order:
     *  1. `overrideEpochDay`, when not blank.
     *  2. extracted `(year, month, day)` triple — formatted as `yyyy-MM-dd`.
     *  3. [UNDATED] literal — so two undated captions still match each other.
     */
    fun postDateKey(
        determinedYear: Int?,
        determinedMonth: Int?,
        determinedDay: Int?,
        overrideEpochDay: String?,
    ): String = when {
        // The override is returned as-is, so it only matches a triple-derived key when written as
        // yyyy-MM-dd.
        !overrideEpochDay.isNullOrBlank() -> overrideEpochDay
        // All three parts are required. A year and month without a day falls through to undated
        // and matches fully undated captions.
        determinedYear != null && determinedMonth != null && determinedDay != null ->
            formattedDay(determinedYear, determinedMonth, determinedDay)
        else -> UNDATED
    }

    /** A `yyyy-MM-dd` string from a (y, m, d) triple. */
    fun formattedDay(year: Int, month: Int, day: Int): String =
        "%04d-%02d-%02d".format(year, month, day)

    /** Narrow punctuation set (Unicode punctuation categories only, no symbols). */
    private fun Char.isPunctuation(): Boolean =
        Character.getType(this) == Character.CONNECTOR_PUNCTUATION.toInt() ||
            Character.getType(this) == Character.DASH_PUNCTUATION.toInt() ||
            Character.getType(this) == Character.START_PUNCTUATION.toInt() ||
            Character.getType(this) == Character.END_PUNCTUATION.toInt() ||
            Character.getType(this) == Character.INITIAL_QUOTE_PUNCTUATION.toInt() ||
            Character.getType(this) == Character.FINAL_QUOTE_PUNCTUATION.toInt() ||
            Character.getType(this) == Character.OTHER_PUNCTUATION.toInt()
}
