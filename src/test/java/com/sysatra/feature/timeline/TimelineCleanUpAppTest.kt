package com.sysatra.feature.timeline

import android.Manifest
import android.app.Application
import android.content.Context
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.auth.StandInBackend
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Scene grouping and the duplicate / screenshot clean-ups, through the Photos tab's own TimelineViewModel and the app's database. */
@RunWith(RobolectricTestRunner::class)
class TimelineCleanUpAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** MainActivity is started signed out (the account's content fingerprints can't be computed here). */
    @Before
    fun signedOut() = runBlocking { StandInBackend(context).tokenStore.clearSession() }

    private fun TimelineUiState.gridIds() = sections.flatMap { section -> section.photos.map { it.id } }

    /** Lists [ids] as the device's photos and records them in the app's index as [row] makes them. */
    private fun indexedDevicePhotos(ids: List<Long>, row: (LocalAssetEntity) -> LocalAssetEntity = { it }) {
        val day = LocalDate.of(2024, 7, 20)
        FakeMediaStore.install(*ids.map { FakeMediaStore.image(it, day, "IMG_$it.jpg") }.toTypedArray())
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val database = DatabaseModule.provideDatabase(context)
        runBlocking {
            database.localAssetDao().upsertAll(
                ids.map { row(LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it, indexedAt = 1)) },
            )
        }
        database.close()
    }

    private fun <R> photosTab(block: (TimelineViewModel) -> R): R =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: TimelineViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[TimelineViewModel::class.java] }
            block(vm)
        }

    @Test
    fun mergingTwoPhotosMakesOneSceneUnderTheChosenCoverAndDetachingUndoesIt() {
        indexedDevicePhotos(listOf(51L, 52L))
        val database = DatabaseModule.provideDatabase(context)
        val dao = database.localAssetDao()
        photosTab { vm ->
            awaitOnMain(vm.uiState, "two photos") { state -> state.takeIf { it.gridIds().size == 2 } }

            vm.mergePhotos(sourceId = 51, targetId = 52)

            // Scene grouping is off in this build, so both cells stay; the cover carries the scene's count.
            val cover = awaitOnMain(vm.uiState, "a two-photo scene") { state ->
                state.viewerPhotos.firstOrNull { it.id == 52L && it.burstCountInGroup == 2 }
            }
            assertTrue(cover.isBurstRepresentative)
            runBlocking {
                val (source, target) = listOf(51L, 52L).map { dao.getById(it)!! }
                assertNotNull(target.burstGroupId)
                assertEquals(target.burstGroupId, source.burstGroupId)
                assertEquals(listOf(false, true), listOf(source.burstRepresentative, target.burstRepresentative))
            }

            // Taking one photo out of a pair dissolves the scene.
            vm.detachFromScene(51)
            awaitOnMain(vm.uiState, "the scene dissolved") {
                runBlocking { listOf(51L, 52L).all { dao.getById(it)!!.burstGroupId == null } }.takeIf { it }
            }
        }
        database.close()
    }

    @Test
    fun theDuplicateCleanUpOffersTheExtraCopyAndForgetsItOnceDeleted() {
        // Two copies of one picture; 62 is the group's representative.
        indexedDevicePhotos(listOf(61L, 62L)) { row ->
            row.copy(duplicateGroupId = "d1", pHash = "ff00", duplicateRepresentative = row.mediaId == 62L)
        }
        photosTab { vm ->
            val plan = awaitOnMain(vm.duplicateCleanPlan, "a duplicate plan") { it.takeIf { plan -> plan.deletableCount > 0 } }
            assertEquals(mapOf("d1" to "62"), plan.keeperByGroup)
            assertEquals(listOf("61"), plan.deletableMembers.map { it.localId })

            // The system delete dialog removed the extra copy.
            FakeMediaStore.images = FakeMediaStore.images.filter { it[MediaStore.MediaColumns._ID] != 61L }
            vm.completeLibraryDelete(listOf(61))
            awaitOnMain(vm.duplicateCleanPlan, "an emptied plan") { it.takeIf { plan -> plan.deletableCount == 0 } }
        }
    }

    @Test
    fun theScreenshotCleanUpOffersTheScreenshotsOfItsChip() {
        indexedDevicePhotos(listOf(71L, 72L)) { row ->
            if (row.mediaId == 71L) row.copy(contentKindRaw = PhotoContentKind.ScreenCapture.raw) else row
        }
        photosTab { vm ->
            // The clean-up card sits under the Screenshots chip and hands the sheet that chip's photos.
            val shown = awaitOnMain(vm.uiState, "the screenshots") { state ->
                // The start resets the chip to its default once the saved filters load: select until it holds.
                if (vm.chipSelection.value.selected != TimelineLibraryChip.Screenshots) vm.selectChip(TimelineLibraryChip.Screenshots)
                state.takeIf { it.chipSelection.selected == TimelineLibraryChip.Screenshots && it.viewerPhotos.isNotEmpty() }
            }
            assertEquals(listOf("71"), ScreenshotCleanSource.items(shown.viewerPhotos).map { it.localId })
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
