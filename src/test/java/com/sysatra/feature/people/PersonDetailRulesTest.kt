/*
 * Two checks of person detail rules under a plain Application. PersonDetailSortStore starts at
 * NewestFirst and keeps OldestFirst once it is set. toPhotoGridSection keeps the list's order and
 * highlights only the given ids.
 */
package com.sysatra.feature.people

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Person detail: the kept sort direction and the grid the photos are shown in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PersonDetailRulesTest {
    /**
     * Each photo has dateTakenMillis equal to its id and a 1×1 size.
     */
    private fun photo(id: Long) = PersonPhotoItem(mediaId = id, uri = "content://media/$id", dateTakenMillis = id, width = 1, height = 1)

    @Test
    fun theSortDirectionStartsNewestFirstAndIsKept() = runBlocking {
        val store = PersonDetailSortStore(ApplicationProvider.getApplicationContext<Context>())
        assertEquals(PhotoTakenSortDirection.NewestFirst, store.sortDirection())
        store.setSortDirection(PhotoTakenSortDirection.OldestFirst)
        assertEquals(PhotoTakenSortDirection.OldestFirst, store.sortDirection())
    }

    @Test
    fun thePhotosFormOneSectionInListOrderWithTheHighlightOnTheGivenIds() {
        // The ids 3, 1, 2 are out of date order, which shows that the section does not sort.
        val section = listOf(photo(3), photo(1), photo(2)).toPhotoGridSection(highlightIds = setOf(1L))
        assertEquals(listOf(3L, 1L, 2L), section.items.map { it.id })
        assertEquals(listOf(false, true, false), section.items.map { it.isHighlighted })
    }
}
