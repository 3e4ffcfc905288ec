/*
 * Drives TimelinePhotoViewerScreen and TimelineVideoPlayerPage under Robolectric with a Compose
 * rule. Each test sets its own content, records callbacks into local lists or flags, clicks nodes
 * found by their string resources, and then asserts on what was recorded. The album variant runs
 * twice. With a requestable original, adding to an album is reached through More and must not also
 * queue a print. With the default access, Print is clicked straight from the screen. The video
 * test advances the main looper by hand until the play control appears.
 */
package com.sysatra.feature.timeline

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.shared.PhotoViewerOriginalAccess
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The full-screen viewer: it opens on the tapped photo, its actions act on the photo shown, and a video page plays. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TimelinePhotoViewerScreenTest {
    /**
     * Order 0 makes ComposeHostActivityRule the outer rule, so it is applied before the Compose
     * rule below and finishes after it.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The width doubles as a marker: the first test finds "2222" as substring text to tell that
     * photo 2 is the one described. dateTakenMillis is id * 86_400_000, so id 2 gets 172_800_000.
     * Height is always 1000.
     */
    private fun photo(id: Long, width: Int) =
        TimelinePhoto(id = id, uri = "content://media/external/images/media/$id", dateTakenMillis = id * 86_400_000L, displayName = "IMG_$id.jpg", width = width, height = 1000)

    @Test
    fun theViewerOpensOnTheTappedPhotoAndHidesAndClosesIt() {
        val hidden = mutableListOf<Long>()
        var dismissed = false
        compose.setContent {
            // The viewer opens at initialPhotoId 2, the middle of three photos, so a result that
            // matched the first photo of the list would show up in the assertions.
            TimelinePhotoViewerScreen(
                photos = listOf(photo(1, 1111), photo(2, 2222), photo(3, 3333)),
                initialPhotoId = 2,
                onDismiss = { dismissed = true },
                callbacks = TimelinePhotoViewerCallbacks(onHide = { hidden += it }),
            )
        }
        // The top bar describes the photo opened, not the first one of the list.
        compose.onNodeWithText("2222", substring = true).assertExists()

        // The hide item only exists in the tree once the More menu is open, so both clicks are
        // needed in this order.
        compose.onNodeWithText(context.getString(R.string.timeline_more)).performClick()
        compose.onNodeWithText(context.getString(R.string.timeline_hide_photo)).performClick()
        // Hide reports the id of the photo on screen, 2, and reports it exactly once.
        assertEquals(listOf(2L), hidden)

        compose.onNodeWithContentDescription(context.getString(R.string.timeline_cd_back)).performClick()
        // Polls for up to 5_000 ms for onDismiss to set the flag, instead of asserting right after
        // the back click.
        compose.waitUntil(5_000) { dismissed }
    }

    @Test
    fun theAlbumHostsAddToAlbumAddsThePhotoAndLeavesThePrintQueue() {
        val added = mutableListOf<Pair<Long, String>>()
        val printed = mutableListOf<String>()
        compose.setContent {
            // As AlbumDetailRoute joins it; an original to request takes the bar's slot, so adding is in More.
            TimelinePhotoViewerScreen(
                photos = listOf(photo(1, 1111).copy(serverFingerprintId = "fp-1")),
                initialPhotoId = 1,
                photoViewerContext = PhotoViewerContext.Album,
                albumId = "album-1",
                callbacks = AlbumPhotoViewerCallbacks(onAddToPrintQueue = { printed += it }, originalAccess = { PhotoViewerOriginalAccess.Requestable }),
                toastMessage = null,
                onClearToast = {},
                onBack = {},
                timelineCallbacks = TimelinePhotoViewerCallbacks(onAddToAlbum = { id, fingerprint -> added += id to fingerprint }),
            )
        }
        compose.onNodeWithText(context.getString(R.string.timeline_more)).performClick()
        compose.onNodeWithText(context.getString(R.string.timeline_add_to_album)).performClick()
        // The album-add callback receives the media id paired with the photo's
        // serverFingerprintId, here 1 and "fp-1".
        assertEquals(listOf(1L to "fp-1"), added)
        // Adding to an album must leave the print queue untouched.
        assertEquals(emptyList<String>(), printed)
    }

    @Test
    fun theAlbumHostsPrintQueuesThePhotoByItsFingerprint() {
        val printed = mutableListOf<String>()
        compose.setContent {
            TimelinePhotoViewerScreen(
                photos = listOf(photo(1, 1111).copy(serverFingerprintId = "fp-1")),
                initialPhotoId = 1,
                photoViewerContext = PhotoViewerContext.Album,
                albumId = "album-1",
                callbacks = AlbumPhotoViewerCallbacks(onAddToPrintQueue = { printed += it }),
                toastMessage = null,
                onClearToast = {},
                onBack = {},
                timelineCallbacks = TimelinePhotoViewerCallbacks(),
            )
        }
        // Print is clicked directly, without opening More first.
        compose.onNodeWithText(context.getString(R.string.timeline_print)).performClick()
        // The print queue is keyed by the fingerprint string, not by the media id.
        assertEquals(listOf("fp-1"), printed)
    }

    @Test
    fun aVideoPageLeavesBufferingOfferingPlayAndTellsTheLength() {
        // durationMs 65_000 is what the length label at the end is derived from.
        val video = TimelinePhoto(
            id = 9, uri = "content://media/external/video/media/9", dateTakenMillis = 1, displayName = "VID_9.mp4",
            width = 1920, height = 1080, isVideo = true, durationMs = 65_000,
        )
        // isActive is false, yet the page is still expected to leave buffering and offer Play.
        compose.setContent { TimelineVideoPlayerPage(photo = video, isActive = false) }
        val play = context.getString(R.string.timeline_cd_play)
        // Waits up to 10 s. Each poll first moves the main looper forward by 100 ms, then looks
        // for any node described by the play string.
        compose.waitUntil(10_000) {
            // The player works on its own thread against the device clock, which only moves when the main looper does.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onAllNodes(hasContentDescription(play)).fetchSemanticsNodes().isNotEmpty()
        }
        // 65_000 ms is 65 s, which is 1 minute and 5 seconds, shown as 1:05.
        compose.onNodeWithText("1:05").assertExists()
    }
}
