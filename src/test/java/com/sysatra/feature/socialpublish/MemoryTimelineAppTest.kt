/*
 * Runs the memory timeline through the app's own graph. Two MediaStore images are indexed and
 * geocoded through StandInBackend; the test waits for the place-coverage snapshot to report both
 * content and places ready, and then MemoirHubViewModel builds and persists the timeline. A new
 * MemoryTimelineViewModel then loads the persisted result. The first test checks its rows and that
 * skips and city photo overrides survive into another view model instance. The second test feeds
 * the loaded state to exportSelection and captures the poster sheets written through a content
 * provider. The backend is pointed at once per class, before any test runs, and the main looper is
 * idled after each test.
 */
package com.sysatra.feature.socialpublish

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.feature.timeline.locatedPhotosNamedByTheIndexRun
import dagger.hilt.android.EntryPointAccessors
import java.io.ByteArrayOutputStream
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.socialpublish.memoir.data.MemoirTimelineCreationState
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterExportMode
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearGrouping
import com.sysatra.feature.socialpublish.memoir.ui.ExportRunState
import com.sysatra.feature.socialpublish.memoir.ui.MemoirHubViewModel
import com.sysatra.feature.socialpublish.memoir.ui.MemoryTimelineUiState
import com.sysatra.feature.socialpublish.memoir.ui.MemoryTimelineViewModel
import com.sysatra.feature.socialpublish.memoir.ui.TimelinePosterExportViewModel
import com.sysatra.feature.socialpublish.memoir.ui.exportSelection
import com.sysatra.feature.timeline.FakeMediaStore
import com.sysatra.feature.timeline.awaitOnMain
import java.time.LocalDate
import java.util.Locale
import java.util.function.Supplier
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The memory timeline of two trips to one city, built as the app builds it (MediaStore photos,
 * geocoded by the stand-in server, rebuilt and persisted on request), shown by the app's view
 * model and exported as a poster.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MemoryTimelineAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Two photos at the West Lake, half a year apart, indexed, geocoded and made into a persisted timeline. */
    private fun persistedTimeline(): MemoryTimelineViewModel {
        // Photo 7 is dated April 2025 and photo 8 October 2024, giving one trip in each year.
        val photos = listOf(FakeMediaStore.image(7, LocalDate.of(2025, 4, 5), "IMG_7.jpg"), FakeMediaStore.image(8, LocalDate.of(2024, 10, 1), "IMG_8.jpg"))
        // The lambda supplies each media id's image bytes for the index run.
        locatedPhotosNamedByTheIndexRun(photos) { id ->
            ByteArrayOutputStream().also { out ->
                // Dark on one side of each, so the two are not taken for duplicates.
                val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                // Photo 7's left half is dark and photo 8's top half, so the two images differ in
                // layout.
                val dark = if (id == 7L) Rect(0, 0, 32, 48) else Rect(0, 0, 64, 24)
                Canvas(bitmap).drawRect(dark, Paint().apply { color = Color.BLACK })
                // Encoded as JPEG at quality 90 into the byte stream that the lambda returns.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }.toByteArray()
        }
        // The timeline is built once the place coverage, refreshed on each index and geocoding batch, is ready.
        val coverage = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).placeCoverageStore()
        awaitOnMain(coverage.snapshot, "content and places ready") { it.takeIf { s -> s.contentReady && s.placeReady } }
        // The content report's current count of 2 means both photos were indexed.
        assertEquals(2, coverage.snapshot.value.report.content?.current)

        val hub = appViewModel(MemoirHubViewModel::class.java)
        // The wait accepts Failed as well as Created, so a failed build ends the wait and is
        // reported by the assertion below instead of waiting on.
        hub.generateTimeline()
        val created = awaitOnMain(hub.creationState, "the timeline's creation") { s ->
            s.takeIf { it == MemoirTimelineCreationState.Created || it == MemoirTimelineCreationState.Failed }
        }
        assertEquals(MemoirTimelineCreationState.Created, created)
        // A fresh view model, so the rows come from the persisted timeline rather than from the
        // hub.
        return appViewModel(MemoryTimelineViewModel::class.java)
    }

    /**
     * Waits until the view model's state has at least one row and returns that state.
     */
    private fun loaded(vm: MemoryTimelineViewModel): MemoryTimelineUiState =
        awaitOnMain(vm.state, "the timeline rows") { s -> s.takeIf { it.rows.isNotEmpty() } }

    @Test
    fun twoTripsToOneCityAreShownAsTwoRowsUnderThatCityAndItsEditsAreKept() {
        val vm = persistedTimeline()
        val state = loaded(vm)

        val city = state.timeline!!.byCity.single()
        assertTrue(city.cityName, city.cityName!!.contains("杭州"))
        assertEquals(2, city.visits.size)
        // Rows run newest first: photo 7 (2025), then photo 8 (2024), each as its own row.
        assertEquals(listOf(listOf("7"), listOf("8")), state.rows.map { it.photoRefs })
        assertEquals(listOf(2025, 2024), state.years)
        // Both trips are to one city, so there is a single stop.
        assertEquals(1, state.stops.size)
        assertEquals(setOf("7", "8"), state.thumbs.keys)

        // Leaving a trip out and choosing the city's photo are kept for the next visit.
        val older = state.rows[1].id
        // Skip is toggled on the 2024 row, which is second in the list.
        vm.toggleSkip(older)
        awaitOnMain(vm.state, "the skipped trip") { s -> s.skippedRowIds.takeIf { older in it } }
        vm.openEdit(city)
        // Waits until an editing cluster is set, meaning the city editor is open.
        awaitOnMain(vm.state, "the city editor") { s -> s.editingCluster }
        vm.saveOverride(city.cityKey, listOf("8"))
        // The wait needs both the editor closed and a non-empty override map, so it passes only
        // after the save has finished.
        awaitOnMain(vm.state, "the city's chosen photo") { s -> s.overrides.takeIf { s.editingCluster == null && it.isNotEmpty() } }
        // A new view model instance must read the skip and the override back from storage.
        val again = loaded(appViewModel(MemoryTimelineViewModel::class.java))
        assertEquals(setOf(older), again.skippedRowIds)
        assertEquals(mapOf(city.cityKey to listOf("8")), again.overrides)
    }

    @Test
    fun theTimelineIsExportedAsAPosterIntoTheAppsAlbum() {
        val state = loaded(persistedTimeline())
        // From here MediaStore takes the poster's sheets.
        val media = Robolectric.setupContentProvider(SocialDeliveryTest.FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // Row URIs 1 to 5 under the external images URI get output streams from the media
        // provider, so sheet bytes written there are captured per row.
        for (row in 1..5) {
            val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.toString())
            shadowOf(context.contentResolver).registerOutputStreamSupplier(uri, Supplier { media.output(row) })
        }
        // The poster view model comes from the app's graph like the timeline view models.
        val poster = appViewModel(TimelinePosterExportViewModel::class.java)

        val result = runBlocking {
            // Exports in Moments mode with every row grouped by year, and passes on the loaded
            // state's thumbnails, preferences, exclusions and skips.
            exportSelection(
                context = context,
                thumbs = state.thumbs,
                viewModel = poster,
                preferredByRowId = state.preferredByRowId,
                excludedByRowId = state.excludedByRowId,
                skippedRowIds = state.skippedRowIds,
                languages = listOf(Locale.getDefault().toLanguageTag()),
                clusters = state.timeline!!.byCity,
                mode = mutableStateOf(TimelinePosterExportMode.Moments),
                selectedGroups = TimelinePosterYearGrouping.group(state.rows),
            )
        }

        // The cast throws if the export ended in any state other than Done.
        val added = (result as ExportRunState.Done).added
        // The reported count must match the rows inserted into the media provider.
        assertEquals(media.rows.size, added)
        // Every inserted row's relative path must contain the app's album name.
        assertTrue(media.rows.all { it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).contains("SysaTra") })
        // Every sheet is a JPEG.
        assertTrue(media.written.values.all { it.toByteArray().take(2) == listOf(0xFF.toByte(), 0xD8.toByte()) })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once before any test in the class, so view models built by the app's graph talk
            // to StandInBackend.
            StandInBackend.serverForApp()
        }
    }
}
