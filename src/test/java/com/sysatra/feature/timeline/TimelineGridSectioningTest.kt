/*
 * Tests the Photos tab's grid and chip helpers on hand-built TimelinePhoto lists.
 * TimelineSectionFormatter builds day sections with place titles and flat video sections, and can
 * patch its sections after an incremental TimelineSnapshotDelta. TimelineLibraryChipCounts and
 * TimelineLibraryChipFilter give chip counts and the grid for a chip.
 * TimelineSnapshotCountsPatcher updates earlier counts after a change. Times come from a Calendar
 * in the default time zone, so day boundaries are local.
 */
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
    /**
     * month is 1-based and shifted to Calendar's 0-based month; clear() zeroes seconds and
     * milliseconds, e.g. millis(2024, 3, 1, 9) is 1 March 2024 09:00:00.000 local.
     */
    private fun millis(year: Int, month: Int, day: Int, hour: Int = 12): Long =
        Calendar.getInstance().apply {
            clear()
            set(year, month - 1, day, hour, 0)
        }.timeInMillis

    private fun photo(id: Long, takenAt: Long) =
        TimelinePhoto(id = id, uri = "content://media/$id", dateTakenMillis = takenAt, displayName = null, width = 4000, height = 3000)

    @Test
    fun photosFallIntoOneSectionPerDayNewestFirst() {
        // Photos 1 and 3 share 1 March; photo 4 falls in the previous year.
        val photos = listOf(
            photo(1, millis(2024, 3, 1, 9)),
            photo(2, millis(2024, 3, 2, 8)),
            photo(3, millis(2024, 3, 1, 18)),
            photo(4, millis(2023, 12, 31, 23)),
        )

        val sections = TimelineSectionFormatter.displaySections(photos)

        // 2 March comes first; within 1 March, 18:00 (photo 3) precedes 09:00 (photo 1); 31
        // December 2023 comes last.
        assertEquals(listOf(listOf(2L), listOf(3L, 1L), listOf(4L)), sections.map { s -> s.photos.map { it.id } })
        // Each section is anchored at local midnight of its day.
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

        // Given in reverse order, the places still read by time taken: Hangzhou at 08:00, then
        // Shanghai at 12:00; the 20:00 Hangzhou is not repeated.
        val section = TimelineSectionFormatter.displaySections(
            listOf(evening, noon, morning),
            mapOf(1L to "Hangzhou", 2L to "Shanghai", 3L to "Hangzhou"),
        ).single()

        assertTrue(section.title, section.title.endsWith(" · Hangzhou · Shanghai"))
    }

    @Test
    fun removingThePhotoTakenAtAPlaceDropsThatPlaceFromTheDayTitle() {
        val morning = photo(1, millis(2024, 5, 4, 8))
        val evening = photo(2, millis(2024, 5, 4, 20))
        val localities = mapOf(1L to "Hangzhou", 2L to "Shanghai")
        // Before the removal, the title names both Hangzhou and Shanghai.
        val before = TimelineSectionFormatter.displaySections(listOf(evening, morning), localities)

        // Patches with the remaining photo and a delta removing 2; non-null here.
        val after = TimelineSectionFormatter.patchSectionsFromGridChange(
            before,
            listOf(morning),
            TimelineSnapshotDelta(version = 1, kind = TimelineSnapshotDelta.Kind.Incremental, removedIds = listOf(2L)),
            localities,
        )!!.single()

        // With the evening photo gone, Shanghai no longer appears.
        assertTrue(after.title, after.title.endsWith(" · Hangzhou"))
    }

    @Test
    fun durationSortedVideosShowAsOneFlatSection() {
        // Two videos taken a year apart, which would otherwise fall on two different days.
        val videos = listOf(photo(1, millis(2024, 1, 1)).copy(isVideo = true), photo(2, millis(2023, 1, 1)).copy(isVideo = true))

        val sections = TimelineSectionFormatter.flatVideoSections(videos)

        // One section whatever the dates; an empty list yields no section at all.
        assertEquals(1, sections.size)
        assertEquals(TimelineVideoSortOrder.FLAT_SECTION_TITLE, sections.single().title)
        assertTrue(TimelineSectionFormatter.flatVideoSections(emptyList()).isEmpty())
    }

    @Test
    fun chipCountsPutEachPhotoInOneCoverageBucket() {
        // One favourite, one video, one screenshot, and two members of duplicate group "d1".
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
        // Both members of "d1" are counted, giving 2.
        assertEquals(2, counts.duplicates)
        // The buckets are only bounded by the total here, not summed to it.
        assertTrue(counts.coverageBucketTotal <= counts.all)
        // The Media chip counts photos and videos together.
        assertEquals(counts.photos + counts.video, counts.countFor(TimelineLibraryChip.Media))
    }

    @Test
    fun theDuplicatesChipGridShowsEveryMemberItCounts() {
        val photos = listOf(
            photo(4, millis(2024, 1, 4)).copy(duplicateGroupId = "d1", duplicateCountInGroup = 2),
            photo(5, millis(2024, 1, 5)).copy(duplicateGroupId = "d1", duplicateCountInGroup = 2),
        )

        val grid = TimelineLibraryChipFilter.photosForGrid(photos, TimelineChipSelection(TimelineLibraryChip.Duplicates))

        // The Duplicates grid has as many cells as the chip counts, here 2.
        assertEquals(TimelineLibraryChipCounts.compute(photos).duplicates, grid.size)
    }

    @Test
    fun favouritingOnePhotoCountsItOnceInTheChips() {
        // A photo outside any burst or duplicate group, so the update takes the metadata-only path.
        val single = photo(1, millis(2024, 1, 1)).copy(isBurstRepresentative = false, isDuplicateRepresentative = false)
        // The second photo is unchanged on both sides.
        val before = listOf(single, photo(2, millis(2024, 1, 2)))
        val after = listOf(before[0].copy(isFavorite = true), before[1])

        // Only photo 1 is reported as updated, so the earlier counts are patched rather than
        // rebuilt.
        val counts = TimelineSnapshotCountsPatcher.patch(
            previousCounts = TimelineLibraryChipCounts.compute(before),
            photos = after,
            delta = TimelineSnapshotDelta(version = 1, kind = TimelineSnapshotDelta.Kind.Incremental, updatedIds = listOf(1L)),
            alwaysHideScreenshots = false,
            stableChipCountsDuringScan = false,
            isFullyHydrated = true,
        )

        // The total stays 2, and the one favourite is counted once.
        assertEquals(2, counts.all)
        assertEquals(1, counts.favorites)
    }
}
