package com.sysatra.feature.digitization

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.common.InTestGallery
import com.sysatra.feature.digitization.ScanPages.page
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Choosing how to scan, and saving scans to the system gallery, in the app's activity with its
 * Hilt view model; the gallery is [InTestGallery].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanSaveAppTest {
    /**
     * An empty compose rule launches no activity of its own; show sets content on the
     * ActivityScenario's activity, and this rule only finds nodes and waits for idle.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private lateinit var gallery: InTestGallery

    @Before
    fun setUp() {
        // Starts each test signed out, so a session stored by an earlier test cannot carry over.
        runBlocking { AuthTokenStore(context).clearSession() }
        // A new gallery per test is what lets the first test expect exactly one row and one file.
        gallery = InTestGallery.install()
    }

    /**
     * Looks up a string resource, filling placeholders from args, so assertions match the UI in
     * the test locale.
     */
    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Saving finishes through posted work, so each round drains the main looper, fails with "timed
     * out" after 15 s, and sleeps 10 ms to let background threads move.
     */
    private fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
        // Lets composition settle after the condition flips, so the next click or assertion sees
        // the updated screen.
        compose.waitForIdle()
    }

    /**
     * Counts matching nodes instead of asserting, so it can be polled for both appearing and
     * disappearing text.
     */
    private fun exists(id: Int) = compose.onAllNodes(androidx.compose.ui.test.hasText(text(id))).fetchSemanticsNodes().isNotEmpty()

    /** A straightened scan of one printed photo, as the crop editor confirms it. */
    private fun scan(): ScanArtifact = ScanImageProcessor.buildScanMaster(
        source = page(400, 300, intArrayOf(60, 50, 340, 250)),
        corners = ScanPages.quad(0.15f, 0.16f, 0.85f, 0.84f),
        sourceFrameCount = 1,
    )

    /**
     * Replaces the activity's content on every call; the batch test calls it twice to swap screens
     * in one activity.
     */
    private fun show(scenario: ActivityScenario<MainActivity>, content: @androidx.compose.runtime.Composable () -> Unit) {
        scenario.onActivity { it.setContent { content() } }
        compose.waitForIdle()
    }

    @Test
    fun aScanIsSavedToTheGalleryWhereItCanBeRead() {
        // Counts onDone calls; the wait below stops at exactly one.
        var done = 0
        val artifact = scan()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            show(scenario) { ScanSaveScreen(artifact, onNavigateBack = {}, onContinueRestore = {}, onDone = { done++ }) }
            compose.onNodeWithText(text(R.string.digit_save_done_scan_final)).performClick()
            awaitUntil { done == 1 }
        }

        // single() fails on zero or several rows, so this also checks only one image was inserted.
        val row = gallery.rows.single()
        assertTrue(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("SysaTra_scan_"))
        assertEquals("Pictures/SysaTra", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // Written first, then made visible.
        assertEquals(0, row.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        // The written bytes must decode as an image, not merely exist.
        val bytes = gallery.files.single().toByteArray()
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }

    @Test
    fun aBatchIsSavedWholeButARefusedSaveSaysSoAndStays() {
        var done = 0
        val batch = listOf(scan(), scan())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            show(scenario) { ScanBatchSaveScreen(batch, onNavigateBack = {}, onContinueRestore = {}, onDone = { done++ }) }
            // The batch button's label takes the scan count, here 2, so the text matches only for
            // this batch.
            compose.onNodeWithText(context.getString(R.string.digit_batch_save, 2)).performClick()
            awaitUntil { done == 1 }
            // Both scans of the batch became gallery rows.
            assertEquals(2, gallery.rows.size)

            // From here on the gallery refuses writes.
            gallery.refuse = true
            show(scenario) { ScanSaveScreen(batch[0], onNavigateBack = {}, onContinueRestore = {}, onDone = { done++ }) }
            compose.onNodeWithText(text(R.string.digit_save_done_scan_final)).performClick()
            // The failure message has to show up rather than the screen finishing.
            awaitUntil { exists(R.string.digit_save_failed) }
            compose.onNodeWithText(text(R.string.ok)).performClick()
            // Tapping OK has to remove the message.
            awaitUntil { !exists(R.string.digit_save_failed) }
            // After a refused save the button is enabled again, so the user can retry.
            compose.onNodeWithText(text(R.string.digit_save_done_scan_final)).assertIsEnabled()
        }
        // Only the batch save reached onDone; the refused save did not, and it added no row.
        assertEquals(1, done)
        assertEquals(2, gallery.rows.size)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once before any test in the class.
            StandInBackend.serverForApp()
        }
    }
}
