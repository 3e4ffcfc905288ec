/*
 * Holds a serializable smart album rule, made of a version and a list of typed conditions, and
 * derives from that list the flags and specs that callers read. Each derived property rescans
 * conditions.allOf on every access, so nothing is cached and any change to the list shows up at
 * once.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SmartAlbumRule(
    val version: Int = 1,
    val conditions: Conditions = Conditions(allOf = emptyList()),
) {
    val excludesScreenshots: Boolean
        get() = conditions.allOf.any { it.type == MEDIA_NOT_SCREENSHOT_TYPE }

    val personShareCooccurrence: PersonShareCooccurrenceSpec?
        get() {
            // Only the first cooccurrence condition counts, and its value is the minimum shared
            // count, so a missing value or one below 1, such as 0, yields null.
            val condition = conditions.allOf.firstOrNull { it.type == PERSON_COOCCURRENCE_TYPE } ?: return null
            val minSharedCount = condition.value ?: return null
            if (minSharedCount < 1) return null
            // Keywords come from every keyword condition, not just the first, minus the two
            // excluded literals; for example, keywords A and B with value 2 give a spec of [A, B]
            // and 2.
            val keywords = conditions.allOf
                .filter { it.type == "keyword" }
                .mapNotNull { it.equals }
                .filterNot { it == "食物" || it == "合照" }
            if (keywords.isEmpty()) return null
            return PersonShareCooccurrenceSpec(keywords, minSharedCount)
        }

    /**
     * Recomputes the whole cooccurrence spec on each read.
     */
    val isPersonShareRule: Boolean
        get() = personShareCooccurrence != null

    val requiresLibraryResolution: Boolean
        get() = conditions.allOf.any { it.type == LIFE_STAGE_FIRST_YEAR_TYPE }

    val namedPersonKeyword: String?
        get() {
            // Unlike personShareCooccurrence, only the first keyword condition is checked, so if
            // it holds an excluded literal the result is null even when a later keyword would
            // qualify.
            val condition = conditions.allOf.firstOrNull { it.type == "keyword" } ?: return null
            val keyword = condition.equals ?: return null
            return keyword.takeIf { it != "食物" && it != "合照" }
        }

    val hasUnsummarizedConditions: Boolean
        get() {
            // Any condition type missing from this set, including an unknown or misspelled one,
            // makes the result true, and an empty list gives false.
            val summarizedTypes = setOf(
                "location.admin_area",
                "location.place_name",
                LOCATION_CITY_TYPE,
                "date.within_days",
                "date.after",
                "date.before",
                DATE_IN_CURRENT_CALENDAR_YEAR,
                DATE_IN_CURRENT_CALENDAR_MONTH,
                DATE_IN_PREVIOUS_CALENDAR_YEAR,
                DATE_IN_PREVIOUS_CALENDAR_MONTH,
                MEDIA_LIVE_PHOTO_TYPE,
                MEDIA_FRONT_CAMERA_TYPE,
                MEDIA_NOT_SCREENSHOT_TYPE,
                "keyword",
                LIFE_STAGE_FIRST_YEAR_TYPE,
                ME_PERSON_TYPE,
                PERSON_COOCCURRENCE_TYPE,
            )
            return conditions.allOf.any { it.type !in summarizedTypes }
        }

    @Serializable
    data class Conditions(
        val allOf: List<Condition>,
    )

    /**
     * One shape serves every type, and which field is read depends on the type: value for
     * cooccurrence, equals for keyword.
     */
    @Serializable
    data class Condition(
        val type: String,
        val equals: String? = null,
        val value: Int? = null,
        val after: String? = null,
        val before: String? = null,
    )

    companion object {
        const val DATE_IN_CURRENT_CALENDAR_YEAR = "date.in_current_calendar_year"
        const val DATE_IN_CURRENT_CALENDAR_MONTH = "date.in_current_calendar_month"
        const val DATE_IN_PREVIOUS_CALENDAR_YEAR = "date.in_previous_calendar_year"
        const val DATE_IN_PREVIOUS_CALENDAR_MONTH = "date.in_previous_calendar_month"
        const val LOCATION_CITY_TYPE = "location.city"
        const val MEDIA_LIVE_PHOTO_TYPE = "media.live_photo"
        const val MEDIA_FRONT_CAMERA_TYPE = "media.front_camera"
        const val MEDIA_NOT_SCREENSHOT_TYPE = "media.not_screenshot"
        const val PERSON_COOCCURRENCE_TYPE = "person.cooccurrence"
        const val ME_PERSON_TYPE = "person.me"
        const val LIFE_STAGE_FIRST_YEAR_TYPE = "life_stage.first_year"
    }
}
