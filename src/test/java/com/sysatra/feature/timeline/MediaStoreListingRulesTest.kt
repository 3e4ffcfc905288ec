/*
 * Runs MediaStoreRepository against FakeMediaStore, which each test installs fresh; install also
 * clears rejectedColumns and volume. Tests seed rows built with FakeMediaStore.image, then call
 * loadHeadPhotos or loadPhotosPage. For paging, the next page's cursor comes from
 * TimelineMediaCursor.fromOldestAddedMedia applied to the previous page.
 */
package com.sysatra.feature.timeline

import android.content.Context
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the Photos tab reads the device's MediaStore: column fallbacks, capture-date fallback, keyset pages. */
@RunWith(RobolectricTestRunner::class)
class MediaStoreListingRulesTest {
    private val repository = MediaStoreRepository(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun aColumnTheDeviceLacksIsDroppedAndTheListingStillComesBack() {
        FakeMediaStore.install(FakeMediaStore.image(1, LocalDate.of(2024, 1, 2), "IMG_1.jpg"))
        // The fake throws IllegalArgumentException for any projection that names a rejected
        // column. The listing can come back only if the repository queries again without
        // RELATIVE_PATH, which leaves relativePath null.
        FakeMediaStore.rejectedColumns = setOf(MediaStore.MediaColumns.RELATIVE_PATH)

        val photos = repository.loadHeadPhotos()

        assertEquals(listOf(1L), photos.map { it.id })
        assertNull(photos.single().relativePath)
    }

    @Test
    fun aPhotoWithoutCaptureTimeSortsByWhenItWasAdded() {
        val added = FakeMediaStore.image(2, LocalDate.of(2024, 3, 1), "IMG_2.jpg")
        // DATE_TAKEN of 0 replaces the one the image built.
        FakeMediaStore.install(added + (MediaStore.MediaColumns.DATE_TAKEN to 0L))

        val photo = repository.loadHeadPhotos().single()

        // image sets DATE_ADDED to takenAt / 1000, so the expected value is the capture time cut
        // down to whole seconds.
        assertEquals((added.getValue(MediaStore.MediaColumns.DATE_ADDED) as Long) * 1000, photo.dateTakenMillis)
    }

    @Test
    fun theNextPageStartsAfterTheOldestAddedPhotoOfThePreviousOne() {
        // The photos are added on May 1 to 5, one day apart, and the fake sorts newest added
        // first, so photo 5 leads.
        FakeMediaStore.install(*(1L..5L).map { FakeMediaStore.image(it, LocalDate.of(2024, 5, it.toInt()), "IMG_$it.jpg") }.toTypedArray())

        val first = repository.loadPhotosPage(limit = 2)
        // The cursor is built from photo 4, the oldest added on the first page, so the second page
        // asks for photos added before it.
        val second = repository.loadPhotosPage(limit = 2, after = TimelineMediaCursor.fromOldestAddedMedia(first))

        assertEquals(listOf(5L, 4L), first.map { it.id })
        assertEquals(listOf(3L, 2L), second.map { it.id })
    }

    @Test
    fun photosAddedInTheSameSecondAsThePageEndComeOnTheNextPage() {
        val day = LocalDate.of(2024, 5, 1)
        val burst = FakeMediaStore.image(1, day, "IMG_1.jpg").getValue(MediaStore.MediaColumns.DATE_ADDED)
        // All three photos share one DATE_ADDED second and are listed 3, 2, 1. The fake's sort is
        // stable, so that order holds.
        FakeMediaStore.install(*(3L downTo 1L).map { FakeMediaStore.image(it, day, "IMG_$it.jpg") + (MediaStore.MediaColumns.DATE_ADDED to burst) }.toTypedArray())

        val first = repository.loadPhotosPage(limit = 2)
        // A plain DATE_ADDED < cursor would match none of these rows. Photo 1 comes back only
        // through the fake's three-argument form: same second and _ID < 2.
        val second = repository.loadPhotosPage(limit = 2, after = TimelineMediaCursor.fromOldestAddedMedia(first))

        assertEquals(listOf(3L, 2L), first.map { it.id })
        assertEquals(listOf(1L), second.map { it.id })
    }
}
