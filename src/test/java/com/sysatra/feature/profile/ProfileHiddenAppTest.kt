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
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.people.PeopleViewModel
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
 * The hidden pages of Profile: hidden photos moved to folded, and people hidden from People home
 * restored, through the app's own Hilt view models and database, signed out.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileHiddenAppTest {
    @Before
    fun startSignedOut() = signedOut()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun hiddenPhotosMoveToFoldedOneByOneOrSelectedAndAFoldablePhotoIsRestoredToFolded() {
        val day = LocalDate.of(2024, 5, 1)
        FakeMediaStore.install(*(21L..24L).map { FakeMediaStore.image(it, day, "IMG_$it.jpg") }.toTypedArray())
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                localAssetDao().upsertAll(
                    (21L..24L).map {
                        LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it, userHiddenAtMillis = 5, shouldFold = it == 24L, indexedAt = 1L.takeIf { _ -> it == 24L })
                    },
                )
            }
            close()
        }
        val hidden = appViewModel(HiddenPhotosViewModel::class.java)
        val shown = awaitOnMain(hidden.photosState, "four hidden") { it.viewerPhotos.takeIf { list -> list.size == 4 } }

        hidden.openPhoto(21)
        hidden.moveToFolded(21)
        awaitOnMain(hidden.screenState, "toast") { it.toast }
        assertEquals(HiddenPhotosToast.MovedToFolded, hidden.screenState.value.toast)
        assertEquals(null, hidden.viewerPhotoId.value)

        hidden.clearToast()
        hidden.enterSelectionMode()
        hidden.toggleSelection(22)
        hidden.toggleSelection(23)
        hidden.moveToFoldedSelected(shown)
        val batch = awaitOnMain(hidden.screenState, "batch toast") { it.takeIf { s -> s.toast != null && !s.isSelectionMode } }
        assertEquals(HiddenPhotosToast.MovedToFoldedCount(2), batch.toast)

        // A photo its index would fold goes back to folded, not to Photos.
        hidden.clearToast()
        hidden.unhidePhoto(24, shown)
        assertEquals(HiddenPhotosToast.RestoredToFolded, awaitOnMain(hidden.screenState, "unhide toast") { it.toast })
        awaitOnMain(hidden.photosState, "none hidden") { it.takeIf { s -> s.viewerPhotos.isEmpty() } }

        // The three moved photos are folded on the timeline, no longer hidden.
        val timeline = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).timelineRepository()
        val moved = awaitOnMain(timeline.timelinePhotos, "timeline") { photos -> photos.filter { it.id in 21L..23L }.takeIf { it.size == 3 } }
        assertTrue(moved.all { !it.effectiveIsHidden && TimelineRecordQuery.isEffectivelyFolded(it, alwaysHideScreenshots = true) })
    }

    @Test
    fun theHiddenPeoplePageListsHiddenClustersAndRestoresOneToPeopleHome() {
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                localAssetDao().upsertAll((1L..4L).map { LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it) })
                personClusterDao().upsert(PersonClusterEntity(clusterId = "c1", faceCount = 1))
                personClusterDao().upsert(PersonClusterEntity(clusterId = "c2", faceCount = 1, isHidden = true))
                personClusterDao().upsert(PersonClusterEntity(clusterId = "c3", faceCount = 2, isHidden = true))
                photoFaceDao().upsertAll(
                    listOf(1L to "c1", 2L to "c2", 3L to "c3", 4L to "c3").map { (media, cluster) ->
                        PhotoFaceEntity(mediaId = media, clusterId = cluster, bboxLeft = 0.2f, bboxTop = 0.2f, bboxRight = 0.6f, bboxBottom = 0.6f, qualityScore = 0.8f)
                    },
                )
            }
            close()
        }
        val vm = appViewModel(HiddenPeopleViewModel::class.java)
        // Most faces first.
        val listed = awaitOnMain(vm.hiddenPeople, "hidden people") { it.takeIf { list -> list.size == 2 } }
        assertEquals(listOf("c3", "c2"), listed.map { it.clusterId })

        vm.unhide("c2")
        awaitOnMain(vm.hiddenPeople, "c2 restored") { it.takeIf { list -> list.map { p -> p.clusterId } == listOf("c3") } }
        val people = appViewModel(PeopleViewModel::class.java)
        awaitOnMain(people.uiState, "c2 on people home") { s ->
            val c = s.clusters
            (c.named + c.unnamed + c.pendingNaming + c.reviewGroups + c.singleFaces + c.lowQuality).map { it.clusterId }
                .takeIf { "c2" in it && "c3" !in it }
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
