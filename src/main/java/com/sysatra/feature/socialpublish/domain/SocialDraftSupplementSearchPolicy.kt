/*
 * Chooses how to search for supplementary content for a draft. A confirmed place label wins first.
 * Next, for location-oriented persona templates, it searches nearby at the mean of the photo
 * coordinates. Otherwise it builds a text query from the shot date or date range plus up to three
 * distinct digest labels.
 */
package com.sysatra.feature.socialpublish.domain

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 底稿补充搜索：构造内容检索词或确定位置坐标。 */
object SocialDraftSupplementSearchPolicy {
        /**
         * Caps how many digest labels go into the text query.
         */
        const val MAX_LABELS = 3

        /**
         * Template ids are compared exactly after trimming, so the match is case-sensitive.
         */
        val locationOrientedPersonaIds: Set<String> = setOf(
            // business.*
            "business.store_promo",
            "business.local_sales",
            "business.event_notice",
            "business.operator",
            // discovery.*
            "discovery.food_grass",
            "discovery.authentic_review",
            "discovery.travel",
            // personal.*
            "personal.gathering",
        )

        fun isLocationOrientedPersona(templateId: String?): Boolean {
            val trimmed = templateId?.trim().orEmpty()
            if (trimmed.isEmpty()) return false
            return locationOrientedPersonaIds.contains(trimmed)
        }

        fun resolve(
            confirmedPlaceLabel: String?,
            sourceTemplateId: String?,
            records: List<SocialDraftSupplementSearchRecord>,
            digestLabels: List<String>,
        ): SocialDraftSupplementSearchTarget {
            // A blank or whitespace-only place label falls through to the other targets.
            val place = confirmedPlaceLabel?.trim().orEmpty()
            if (place.isNotEmpty()) {
                return SocialDraftSupplementSearchTarget.PlaceQuery(place)
            }
            if (isLocationOrientedPersona(sourceTemplateId)) {
                // Records missing either latitude or longitude are skipped rather than treated as
                // zero.
                val coords = records.mapNotNull { record ->
                    val lat = record.latitude
                    val lng = record.longitude
                    if (lat != null && lng != null) lat to lng else null
                }
                if (coords.isNotEmpty()) {
                    // Each axis is a plain arithmetic mean, so latitudes 30.0 and 31.0 give 30.5.
                    val lat = coords.map { it.first }.average()
                    val lng = coords.map { it.second }.average()
                    return SocialDraftSupplementSearchTarget.Nearby(lat, lng)
                }
            }
            // Also reached when a location-oriented persona has no usable coordinates.
            return SocialDraftSupplementSearchTarget.TextQuery(
                contentSearchQuery(records, digestLabels),
            )
        }

        fun contentSearchQuery(
            records: List<SocialDraftSupplementSearchRecord>,
            digestLabels: List<String>,
        ): String {
            val parts = mutableListOf<String>()

            // Non-positive timestamps count as unknown and are ignored.
            val dates = records.map { it.dateTakenMillis }.filter { it > 0L }
            if (dates.isNotEmpty()) {
                val earliest = Date(dates.min())
                val latest = Date(dates.max())
                val fmt = dateFormatter()
                parts.add(
                    if (isSameDay(earliest, latest)) {
                        fmt.format(earliest)
                    } else {
                        "${fmt.format(earliest)}~${fmt.format(latest)}"
                    },
                )
            }

            // Labels are trimmed, blanks are dropped and duplicates are removed before the first
            // three are kept in input order.
            val labels = digestLabels
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .take(MAX_LABELS)
            parts.addAll(labels)

            return parts.joinToString(" ")
        }

        private fun isSameDay(a: Date, b: Date): Boolean {
            // Compares year and day-of-year in the default time zone that Calendar.getInstance
            // uses.
            val c1 = Calendar.getInstance().apply { time = a }
            val c2 = Calendar.getInstance().apply { time = b }
            return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
        }

        /**
         * A new formatter is made on each call, so no SimpleDateFormat instance, which is not
         * thread-safe, is shared. It formats in the default time zone, matching isSameDay.
         */
        private fun dateFormatter(): SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
}
