package com.sysatra.feature.timeline

import com.sysatra.feature.albums.signedOut
import org.junit.Before
import android.Manifest
import android.app.Application
import android.content.Context
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.auth.StandInBackend
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Photos tab through the app's own TimelineViewModel: the device's photos by day, jumping to a date, hiding and deleting. */
@RunWith(RobolectricTestRunner::class)
class TimelineAppTest {
    @Before
    fun startSignedOut() = signedOut()

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun TimelineUiState.gridIds() = sections.flatMap { section -> section.photos.map { it.id } }

    /** [rows] as the device's photos, readable by the app. */
    private fun devicePhotos(vararg rows: Map<String, Any>) {
        FakeMediaStore.install(*rows)
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    /** Starts the app signed out and hands [block] the Photos tab's view model, shown by the tab's screen when [onScreen]. */
    private fun <R> photosTab(onScreen: Boolean = false, block: (TimelineViewModel) -> R): R =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: TimelineViewModel
            scenario.onActivity { activity ->
                vm = ViewModelProvider(activity)[TimelineViewModel::class.java]
                // The Photos tab's content, in place of the signed-out root.
                if (onScreen) activity.setContent { TimelineScreen(showSearch = false, onShowSearchChange = {}, viewModel = vm) }
            }
            block(vm)
        }

    @Test
    fun theDevicePhotosShowByDayADateJumpLandsOnItsDayAndASelectionHiddenLeavesTheGrid() {
        val older = LocalDate.of(2024, 5, 1)
        val newer = LocalDate.of(2024, 7, 20)
        devicePhotos(
            FakeMediaStore.image(21, older, "IMG_0021.jpg"),
            FakeMediaStore.image(22, newer, "IMG_0022.jpg"),
            FakeMediaStore.image(23, newer, "IMG_0023.jpg"),
        )
        photosTab { vm ->
            val shown = awaitOnMain(vm.uiState, "three photos in the grid") { state -> state.takeIf { it.gridIds().size == 3 } }
            // One section per day, newest day first, newest photo first within it.
            assertEquals(listOf(listOf(23L, 22L), listOf(21L)), shown.sections.map { section -> section.photos.map { it.id } })

            // Jumping to the older day lands on its section header, after the newer day's header and two photos.
            vm.requestDateJump(older.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
            assertEquals(3, awaitOnMain(vm.dateJumpScrollTarget, "date jump target") { it }.lazyIndex)

            vm.enterSelectionMode()
            vm.toggleSelection(22)
            vm.toggleSelection(21)
            vm.requestBatchHide(shown.viewerPhotos)
            val after = awaitOnMain(vm.uiState, "hidden photos gone") { state -> state.takeIf { it.gridIds() == listOf(23L) } }
            assertEquals(listOf(23L), after.gridIds())
            assertEquals(false, vm.selection.value.isSelectionMode)
        }
        // The hide is kept in the app's database, so it outlives the window.
        val database = DatabaseModule.provideDatabase(context)
        val dao = database.localAssetDao()
        runBlocking {
            assertNotNull(dao.getById(21)?.userHiddenAtMillis)
            assertNotNull(dao.getById(22)?.userHiddenAtMillis)
            assertNull(dao.getById(23)?.userHiddenAtMillis)
        }
        database.close()
    }

    @Test
    fun aPhotoDeletedFromTheDeviceByACleanUpLeavesTheGridAndTheIndex() {
        val day = LocalDate.of(2024, 7, 20)
        devicePhotos(FakeMediaStore.image(31, day, "IMG_0031.jpg"), FakeMediaStore.image(32, day, "IMG_0032.jpg"))
        val database = DatabaseModule.provideDatabase(context)
        val dao = database.localAssetDao()
        runBlocking {
            dao.upsertAll((31L..32L).map { LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it, indexedAt = 1) })
        }

        photosTab { vm ->
            awaitOnMain(vm.uiState, "two photos") { state -> state.takeIf { it.gridIds().size == 2 } }

            // The system delete dialog removed photo 31 from the device; the clean-up sheet then reports it.
            FakeMediaStore.images = FakeMediaStore.images.filter { it[MediaStore.MediaColumns._ID] != 31L }
            var done = false
            vm.completeLibraryDelete(listOf(31)) { done = true }
            awaitOnMain(vm.uiState, "photo 31 gone") { state -> state.takeIf { done && it.gridIds() == listOf(32L) } }
        }
        runBlocking {
            assertNull(dao.getById(31))
            assertNotNull(dao.getById(32))
        }
        database.close()
    }

    @Test
    fun onThePhotosTabAPhotoOpenedInTheViewerIsHiddenFromThere() {
        val day = LocalDate.of(2024, 7, 20)
        devicePhotos(FakeMediaStore.image(41, day, "IMG_0041.jpg"), FakeMediaStore.image(42, day, "IMG_0042.jpg"))
        photosTab(onScreen = true) { vm ->
            val shown = awaitOnMain(vm.uiState, "two photos") { state -> state.takeIf { it.gridIds().size == 2 } }
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(shown.sections.first().title)).fetchSemanticsNodes().isNotEmpty() }

            // What a tap on photo 41 in the grid does: open the viewer on it.
            vm.openPhoto(41)
            compose.onNodeWithText(context.getString(R.string.timeline_more)).performClick()
            compose.onNodeWithText(context.getString(R.string.timeline_hide_photo)).performClick()
            awaitOnMain(vm.uiState, "photo 41 hidden") { state -> state.takeIf { it.gridIds() == listOf(42L) } }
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
