/*
 * Checks the pure timeline code without the Android app: TimelineBuilder groups photo snapshots
 * into visits, cities and unplaced events; TimelineSnapshotProjector turns raw fields into a
 * snapshot; MemoirNarrativeSummaryBuilder and MemoirNarrativeRenderer produce year-filtered
 * narrative text; MemoirLocalDraftLink maps record ids to draft ids and back. The photo helper
 * supplies every snapshot with Beijing defaults, so each test overrides only the fields it is
 * about. Every build uses a UTC calendar, so the day and year boundaries match the millisecond
 * values written in the tests.
 */
package com.sysatra.feature.socialpublish

import com.sysatra.feature.socialpublish.memoir.domain.MemoirLocalDraftLink
import com.sysatra.feature.socialpublish.memoir.domain.MemoirNarrativeRenderer
import com.sysatra.feature.socialpublish.memoir.domain.MemoirNarrativeSummaryBuilder
import com.sysatra.feature.socialpublish.memoir.domain.TimelineBuilder
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePhotoSnapshot
import com.sysatra.feature.socialpublish.memoir.domain.TimelineSnapshotProjector
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** How the memoir timeline groups photos into trips and cities, and what the narrative is made of. */
class MemoirTimelineBuildingTest {
    /**
     * Year and day splits are read in UTC, so the New Year case falls exactly between photos "d"
     * and "e".
     */
    private val utc: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    /**
     * One day in milliseconds: 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000
    private val jan10 = 1_704_844_800_000L // 2024-01-10T00:00Z

    /**
     * Builds a snapshot with Beijing coordinates by default. The city name is the key with its
     * first letter upper-cased, so "beijing" becomes "Beijing", and a null city gives a null name.
     * Videos get a 12-second duration.
     */
    private fun photo(
        id: String,
        at: Long,
        city: String? = "beijing",
        latitude: Double? = 39.9,
        longitude: Double? = 116.4,
        isVideo: Boolean = false,
    ) = TimelinePhotoSnapshot(
        localIdentifier = id,
        takenAtMillis = at,
        cityKey = city,
        cityName = city?.replaceFirstChar { it.uppercase() },
        isVideo = isVideo,
        durationSeconds = if (isVideo) 12.0 else 0.0,
        isLivePhoto = false,
        aestheticScore = 0.5,
        phashHex = null,
        burstGroupId = null,
        duplicateGroupId = null,
        latitude = latitude,
        longitude = longitude,
    )

    @Test
    fun photosOfOneCitySplitIntoVisitsOnGapsOverTwoDaysAndAtNewYear() {
        // Trace in time order: "d" at 23:59 and "e" at 00:01 are two minutes apart but fall in
        // different years, so they split. "a" and "b" are exactly two days apart and stay
        // together. "c" comes three days after "b" and starts a new visit.
        val timeline = TimelineBuilder.build(
            listOf(
                photo("a", jan10),
                // Exactly two days after the previous photo stays in the same visit.
                photo("b", jan10 + 2 * day, latitude = 40.1, longitude = 116.6),
                photo("c", jan10 + 5 * day),
                photo("d", 1_704_067_140_000L), // 2023-12-31T23:59Z
                photo("e", 1_704_067_260_000L), // 2024-01-01T00:01Z
            ),
            utc,
        )

        // Events are listed in capture order, not input order.
        assertEquals(listOf(listOf("d"), listOf("e"), listOf("a", "b"), listOf("c")), timeline.events.map { it.photoRefs })
        // Every photo here uses the default city key, so there is exactly one city.
        val beijing = timeline.byCity.single()
        assertEquals(4, beijing.visits.size)
        // The first visit time is the earliest photo, "d".
        assertEquals(1_704_067_140_000L, beijing.firstVisitMillis)
        // The city is drawn at the mean of its photos' coordinates.
        assertEquals((39.9 * 4 + 40.1) / 5, beijing.centerCoordinate!!.latitude, 1e-9)
        assertEquals((116.4 * 4 + 116.6) / 5, beijing.centerCoordinate!!.longitude, 1e-9)
    }

    @Test
    fun anUnplacedVideoJoinsTheCityOfTheNearestPhotoWithinAWeek() {
        // "clip" comes one day after the Shanghai photo. "late" and "still" come 20 and 21 days
        // after it, beyond a week, with no other located photo nearer to them.
        val timeline = TimelineBuilder.build(
            listOf(
                photo("sh", jan10, city = "shanghai", latitude = 31.2, longitude = 121.5),
                photo("clip", jan10 + day, city = null, latitude = null, longitude = null, isVideo = true),
                photo("late", jan10 + 20 * day, city = null, latitude = null, longitude = null, isVideo = true),
                photo("still", jan10 + 21 * day, city = null, latitude = null, longitude = null),
            ),
            utc,
        )

        val shanghai = timeline.byCity.single()
        assertEquals(listOf("sh", "clip"), shanghai.visits.single().photoRefs)
        // The video's own missing coordinates are borrowed from the photo it joined.
        assertEquals(31.2, shanghai.centerCoordinate!!.latitude, 1e-9)
        // Too far from any located photo: the video and the unplaced still stay off the city list.
        assertEquals(listOf(listOf("late", "still")), timeline.unplacedEvents.map { it.photoRefs })
        // The videoCount of 1 counts only "clip"; the Shanghai photo itself is a still.
        assertEquals(1, shanghai.visits.single().videoCount)
    }

    @Test
    fun citiesAreListedMostRecentFirst() {
        // Photos are given out of order. The last photo per city is Beijing at day 0, Guangzhou at
        // day 5 and Shanghai at day 10.
        val timeline = TimelineBuilder.build(
            listOf(
                photo("bj", jan10),
                photo("sh", jan10 + 10 * day, city = "shanghai"),
                photo("gz", jan10 + 5 * day, city = "guangzhou"),
            ),
            utc,
        )

        assertEquals(listOf("shanghai", "guangzhou", "beijing"), timeline.byCity.map { it.cityKey })
        // latestCity is the city with the most recent photo, and its name comes from the
        // capitalised key.
        assertEquals("Shanghai", timeline.latestCity!!.cityName)
    }

    @Test
    fun aPhotoWithoutCaptureTimeIsLeftOutAndAnUngeocodedOneHasNoCity() {
        // Projects one photo with coordinates but with no place result, varying only the capture
        // time.
        fun project(takenAt: Long) = TimelineSnapshotProjector.snapshot(
            localIdentifier = "7",
            takenAtMillis = takenAt,
            isVideo = false,
            durationSeconds = 0.0,
            isLivePhoto = false,
            aestheticScore = 0.4,
            phashHex = null,
            burstGroupId = null,
            duplicateGroupId = null,
            latitude = 39.9,
            longitude = 116.4,
            place = null,
            displayLanguageChinese = true,
        )

        // A capture time of 0 counts as no capture time, so no snapshot is produced.
        assertNull(project(0L))
        val snapshot = project(jan10)!!
        assertNull(snapshot.cityKey)
        assertNull(snapshot.countryKey)
        // Without a place the city and country keys stay null, but the raw coordinates are kept.
        assertEquals(39.9, snapshot.latitude!!, 0.0)
    }

    @Test
    fun theNarrativeListsTheCitiesOfTheChosenYearsAndIsBlankWithoutAny() {
        // The two Beijing photos fall on 10 and 11 January 2024. The Shanghai photo is 30 days
        // earlier, in December 2023.
        val timeline = TimelineBuilder.build(
            listOf(photo("bj", jan10), photo("bj2", jan10 + day), photo("sh", jan10 - 30 * day, city = "shanghai")),
            utc,
        )

        // Only visits in 2024 are summarised, so Shanghai's 2023 visit is left out.
        val narrative = MemoirNarrativeRenderer.render(MemoirNarrativeSummaryBuilder.build(timeline, setOf(2024)))
        assertTrue(narrative, narrative.contains("Beijing"))
        assertTrue(narrative, !narrative.contains("Shanghai"))
        // A year with no photos yields an empty summary, and it renders as an empty string.
        assertEquals("", MemoirNarrativeRenderer.render(MemoirNarrativeSummaryBuilder.build(timeline, setOf(2019))))
    }

    @Test
    fun aMemoirRecordsLocalDraftNamesItsRecord() {
        // Round trip: the draft id made for "rec-1" maps back to "rec-1".
        val draftId = MemoirLocalDraftLink.localDraftId("rec-1")

        assertEquals("rec-1", MemoirLocalDraftLink.recordId(draftId))
        // Draft ids not made by localDraftId, even one that ends in the record id, map to no
        // record.
        assertNull(MemoirLocalDraftLink.recordId("local-1234"))
        assertNull(MemoirLocalDraftLink.recordId("tok-rec-1"))
    }
}
