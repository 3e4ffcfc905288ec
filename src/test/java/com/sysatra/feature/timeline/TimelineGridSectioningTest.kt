package com.sysatra.feature.timeline

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Photos tab groups its grid by calendar day, newest day first. */
@RunWith(RobolectricTestRunner::class)
class TimelineGridSectioningTest {
    private fun millis(year: Int, month: Int, day: Int, hour: Int = 12): Long =
        Calendar.getInstance().apply {
            clear()
            set(year, month - 1, day, hour, 0)
        }.timeInMillis

    private fun photo(id: Long, takenAt: Long) =
        TimelinePhoto(id = id, uri = "content://media/$id", dateTakenMillis = takenAt, displayName = null, width = 4000, height = 3000)

    @Test
    fun photosFallIntoOneSectionPerDayNewestFirst() {
        val photos = listOf(
            photo(1, millis(2024, 3, 1, 9)),
            photo(2, millis(2024, 3, 2, 8)),
            photo(3, millis(2024, 3, 1, 18)),
            photo(4, millis(2023, 12, 31, 23)),
        )

        val sections = TimelineSectionFormatter.displaySections(photos)

        assertEquals(listOf(listOf(2L), listOf(3L, 1L), listOf(4L)), sections.map { s -> s.photos.map { it.id } })
        assertEquals(
            listOf(millis(2024, 3, 2, 0), millis(2024, 3, 1, 0), millis(2023, 12, 31, 0)),
            sections.map { it.anchorDayMillis },
        )
    }

    @Test
    fun sectionTitleListsPlacesInVisitingOrder() {
        val morning = photo(1, millis(2024, 5, 4, 8))
        val noon = photo(2, millis(2024, 5, 4, 12))
        val evening = photo(3, millis(2024, 5, 4, 20))

        val section = TimelineSectionFormatter.displaySections(
            listOf(evening, noon, morning),
            mapOf(1L to "Hangzhou", 2L to "Shanghai", 3L to "Hangzhou"),
        ).single()

        assertTrue(section.title, section.title.endsWith(" · Hangzhou · Shanghai"))
    }

    @Test
    fun durationSortedVideosShowAsOneFlatSection() {
        val videos = listOf(photo(1, millis(2024, 1, 1)).copy(isVideo = true), photo(2, millis(2023, 1, 1)).copy(isVideo = true))

        val sections = TimelineSectionFormatter.flatVideoSections(videos)

        assertEquals(1, sections.size)
        assertEquals(TimelineVideoSortOrder.FLAT_SECTION_TITLE, sections.single().title)
        assertTrue(TimelineSectionFormatter.flatVideoSections(emptyList()).isEmpty())
    }

    @Test
    fun chipCountsPutEachPhotoInOneCoverageBucket() {
        val photos = listOf(
            photo(1, millis(2024, 1, 1)).copy(isFavorite = true),
            photo(2, millis(2024, 1, 2)).copy(isVideo = true, contentKind = PhotoContentKind.Video),
            photo(3, millis(2024, 1, 3)).copy(contentKind = PhotoContentKind.ScreenCapture),
            photo(4, millis(2024, 1, 4)).copy(duplicateGroupId = "d1"),
            photo(5, millis(2024, 1, 5)).copy(duplicateGroupId = "d1"),
        )

        val counts = TimelineLibraryChipCounts.compute(photos)

        assertEquals(5, counts.all)
        assertEquals(1, counts.favorites)
        assertEquals(2, counts.duplicates)
        assertTrue(counts.coverageBucketTotal <= counts.all)
        assertEquals(counts.photos + counts.video, counts.countFor(TimelineLibraryChip.Media))
    }
}
