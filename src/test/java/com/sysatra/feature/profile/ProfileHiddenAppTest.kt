/*
 * Seeds four hidden photos in both the fake media store and the app's database, then moves them
 * out of hidden through HiddenPhotosViewModel. One goes singly from the viewer, two go as a
 * selection, and one is unhidden while marked to fold. Each action's toast is awaited and then
 * cleared before the next action, so an old toast is never taken for a new answer. The final check
 * reads the timeline repository through the Hilt entry point and confirms that the three moved
 * photos are folded and no longer hidden.
 */
package com.sysatra.feature.profile

import com.sysatra.feature.albums.signedOut
import com.sysatra.feature.shared.appViewModel
import org.junit.Before
import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.timeline.FakeMediaStore
import com.sysatra.feature.timeline.TimelineRecordQuery
import com.sysatra.feature.timeline.awaitOnMain
import dagger.hilt.android.EntryPointAccessors
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The hidden photos page of Profile: hidden photos moved to folded, through the app's own Hilt view
 * models and database (hidden people: app/navigation/PeopleTabAppTest), signed out.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileHiddenAppTest {
    @Before
    fun startSignedOut() = signedOut()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun hiddenPhotosMoveToFoldedOneByOneOrSelectedAndAFoldablePhotoIsRestoredToFolded() {
        val day = LocalDate.of(2024, 5, 1)
        // Media ids 21 to 24 exist in the media store, so each database row below points at an
        // installed image.
        FakeMediaStore.install(*(21L..24L).map { FakeMediaStore.image(it, day, "IMG_$it.jpg") }.toTypedArray())
        // Granted so the app may read the installed images.
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                localAssetDao().upsertAll(
                    (21L..24L).map {
                        // All four rows are hidden (userHiddenAtMillis = 5); only 24 has
                        // shouldFold set and an indexedAt, which makes it the photo that unhiding
                        // sends back to folded.
                        LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it, userHiddenAtMillis = 5, shouldFold = it == 24L, indexedAt = 1L.takeIf { _ -> it == 24L })
                    },
                )
            }
            close()
        }
        val hidden = appViewModel(HiddenPhotosViewModel::class.java)
        // The four-photo list is kept as shown, because moveToFoldedSelected and unhidePhoto take
        // the visible list as an argument.
        val shown = awaitOnMain(hidden.photosState, "four hidden") { it.viewerPhotos.takeIf { list -> list.size == 4 } }

        hidden.openPhoto(21)
        // The photo is opened first, so the null viewerPhotoId checked below shows that moving it
        // also closes the viewer.
        hidden.moveToFolded(21)
        awaitOnMain(hidden.screenState, "toast") { it.toast }
        assertEquals(HiddenPhotosToast.MovedToFolded, hidden.screenState.value.toast)
        assertEquals(null, hidden.viewerPhotoId.value)

        // Cleared so the batch wait below passes only on the new toast.
        hidden.clearToast()
        hidden.enterSelectionMode()
        hidden.toggleSelection(22)
        hidden.toggleSelection(23)
        hidden.moveToFoldedSelected(shown)
        // Also waits for selection mode to end after the batch move.
        val batch = awaitOnMain(hidden.screenState, "batch toast") { it.takeIf { s -> s.toast != null && !s.isSelectionMode } }
        assertEquals(HiddenPhotosToast.MovedToFoldedCount(2), batch.toast)

        // A photo its index would fold goes back to folded, not to Photos.
        hidden.clearToast()
        hidden.unhidePhoto(24, shown)
        assertEquals(HiddenPhotosToast.RestoredToFolded, awaitOnMain(hidden.screenState, "unhide toast") { it.toast })
        // Unhiding 24 empties the hidden list, since 21 to 23 have already left it.
        awaitOnMain(hidden.photosState, "none hidden") { it.takeIf { s -> s.viewerPhotos.isEmpty() } }

        // The three moved photos are folded on the timeline, no longer hidden.
        val timeline = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).timelineRepository()
        val moved = awaitOnMain(timeline.timelinePhotos, "timeline") { photos -> photos.filter { it.id in 21L..23L }.takeIf { it.size == 3 } }
        // Each of 21, 22 and 23 must be both not hidden and folded.
        assertTrue(moved.all { !it.effectiveIsHidden && TimelineRecordQuery.isEffectivelyFolded(it, alwaysHideScreenshots = true) })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
