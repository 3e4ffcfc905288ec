/*
 * Runs DigitizationFlowHost as a photo-library launch on a picked image URI. The test holds the
 * view model, so it can read the flow state directly. picked writes a synthetic page bitmap to a
 * JPEG in the cache directory. awaitUntil pumps the main looper while the import decodes
 * elsewhere, then lets Compose settle before the screen is checked. One test checks that a page
 * with two prints goes to album-page review and can be cropped whole. The other checks that a file
 * that is not an image dismisses the flow.
 */
package com.sysatra.feature.digitization

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.digitization.ScanPages.page
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The scan flow started with a photo picked from the library, as the timeline launches it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DigitizationFlowHostTest {
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The model is built outside the composition so its state can be checked without the UI.
     */
    private val model = DigitizationFlowViewModel()

    private fun picked(image: Bitmap): Uri {
        val file = File(context.cacheDir, "picked.jpg")
        // JPEG at quality 95 is lossy, so the decoded pixels differ slightly from the bitmap that
        // was drawn.
        file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return Uri.fromFile(file)
    }

    /** Runs the main looper until [done] holds; the import decodes off the main thread meanwhile. */
    private fun awaitUntil(done: () -> Boolean) {
        // Ten-second deadline; check throws IllegalStateException with "timed out" once it passes.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // idle runs the tasks posted to the main looper; the 10 ms sleep between polls gives
            // the decode time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
        // Waiting for Compose after the condition holds makes sure the screen has recomposed to
        // the new state.
        compose.waitForIdle()
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun start(uri: Uri, onDismiss: () -> Unit = {}) = compose.setContent {
        DigitizationFlowHost(
            launch = DigitizationFlowLaunch(ScanInputSource.PhotoLibrary, importUri = uri),
            onDismiss = onDismiss,
            viewModel = model,
        )
    }

    @Test
    fun anAlbumPageIsSplitForReviewAndCanBeCroppedAsOnePhoto() {
        // The arrays are pixel left, top, right and bottom of two prints on an 800×600 page.
        start(picked(page(800, 600, intArrayOf(100, 90, 340, 270), intArrayOf(440, 320, 700, 520))))

        awaitUntil { model.state.value.albumPageBatch != null }
        compose.onNodeWithText(text(R.string.digit_albumpage_photos)).assertExists()
        // The confirm label is formatted with the count of 2 photos found.
        compose.onNodeWithText(text(R.string.digit_albumpage_confirm, 2)).assertExists()
        assertEquals(ScanInputSource.PhotoLibrary, model.state.value.inputSource)

        // Treating the page as one photo leaves the review and opens the import crop editor on the
        // whole page, 800 wide.
        compose.onNodeWithText(text(R.string.digit_albumpage_treat_single)).performClick()

        compose.onNodeWithText(text(R.string.digit_crop_title_import)).assertExists()
        assertEquals(800, model.state.value.editorSource!!.width)
    }

    @Test
    fun anUnreadableImageClosesTheFlow() {
        // A text file with a .jpg name, so decoding fails.
        val file = File(context.cacheDir, "broken.jpg").apply { writeText("not an image") }
        var dismissed = false

        start(Uri.fromFile(file), onDismiss = { dismissed = true })

        awaitUntil { dismissed }
        // After the dismissal the flow state has no input source left.
        assertTrue(model.state.value.inputSource == null)
    }
}
