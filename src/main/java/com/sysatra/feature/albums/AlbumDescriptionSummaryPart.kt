/*
 * Splits an album description summary into a closed set of part types, so code that reads the
 * summary can match on each part to handle text, people, places, time segments or event rules.
 */
package com.sysatra.feature.albums

sealed class AlbumDescriptionSummaryPart {
    /** Plain text segment of the summary. */
    data class Literal(val text: String) : AlbumDescriptionSummaryPart()

    data class People(
        val named: List<String>,
        val unnamedCount: Int,
    ) : AlbumDescriptionSummaryPart()

    data class Places(val names: List<String>) : AlbumDescriptionSummaryPart()

    data class TimeSegments(
        val count: Int,
        val truncated: Boolean,
    ) : AlbumDescriptionSummaryPart()

    /**
     * Each field is nullable, so any single rule can be absent from the part.
     */
    data class EventRules(
        val dateWindow: String?,
        val peopleText: String?,
        val includeScreenshots: Boolean?,
    ) : AlbumDescriptionSummaryPart()
}
