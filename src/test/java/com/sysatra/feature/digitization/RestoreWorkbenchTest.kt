package com.sysatra.feature.digitization

import android.app.Application
import android.os.Looper
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.digitization.ScanPages.page
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** AI restoration of a scan through the workbench's view model, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RestoreWorkbenchTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend(context)
    private val model = RestoreWorkbenchViewModel(backend.repository, MediaStoreImageSaver(context))
    /**
     * One print at pixels 40,40 to 200,160; the last argument is frameCount 1.
     */
    private val artifact = ScanImageProcessor.buildScanMaster(page(320, 240, intArrayOf(40, 40, 200, 160)), NormalizedQuad.defaultInset(), 1)

    @Before
    fun artifactsFromTheStandIn() {
        System.setProperty("sysatra.artifacts.baseUrl", backend.server.baseUrl())
    }

    @After
    fun clear() {
        // The property is process-wide, so it is cleared to keep it out of other test classes.
        System.clearProperty("sysatra.artifacts.baseUrl")
    }

    /**
     * The same polling as elsewhere: 10 s deadline, main looper idled every 10 ms, with no Compose
     * wait here.
     */
    private fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun signedInWithFamily() = runBlocking {
        // A +86 prefix with fresh digits signs in a new user for each test.
        backend.signInWithSms("+86${StandInBackend.freshPhoneDigits()}")
        // The family makes the run succeed; without it the run fails, as the second test shows.
        backend.repository.createFamily("Home")
    }

    @Test
    fun aToolRunAddsAVersionToCompareAndUndo() {
        signedInWithFamily()
        // Loading makes the original version 0.
        model.load(artifact)

        model.runTool(RestoreTool.DEBLUR)
        // Two versions: the original plus the tool's result.
        awaitUntil { model.uiState.value!!.versions.size == 2 }

        val s = model.uiState.value!!
        assertEquals(RestoreStatus.Done(RestoreTool.DEBLUR), s.status)
        assertFalse(s.isRunning)
        assertTrue(s.creditCharged)
        assertEquals(1, s.currentIndex)
        assertEquals(RestoreTool.DEBLUR, s.currentVersion!!.tool)
        // The new version is compared with the one it was made from.
        assertTrue(s.canCompare && s.showCompare)
        // The ratio is capped: 1.4 comes back as 0.95.
        model.setCompareRatio(1.4f)
        assertEquals(0.95f, model.uiState.value!!.compareRatio)

        // Undo drops the new version, leaving only the original with nothing to compare against.
        model.undoLastVersion()
        assertEquals(1, model.uiState.value!!.versions.size)
        assertFalse(model.uiState.value!!.canCompare)
    }

    @Test
    fun withoutAFamilyTheRunFailsWithAGenericError() {
        runBlocking { backend.signInWithSms("+86${StandInBackend.freshPhoneDigits()}") }
        model.load(artifact)

        model.runTool(RestoreTool.COLORIZE)
        awaitUntil { model.uiState.value!!.error != null }

        val s = model.uiState.value!!
        // The failure shows up as Generic, with no running tool and no version added.
        assertEquals(RestoreError.Generic, s.error)
        assertNull(s.runningTool)
        assertEquals(1, s.versions.size)
        model.clearError()
        assertNull(model.uiState.value!!.error)
    }

    @Test
    fun aRunCancelledWhileItIsCreatedStaysCancelledWithoutAnError() {
        signedInWithFamily()
        model.load(artifact)

        model.runTool(RestoreTool.DEBLUR)
        // The cancel comes right after runTool, while the run is still being created.
        model.cancelRunning()
        // Gives the cancelled request time to come back.
        val end = System.currentTimeMillis() + 2_000
        // The wait ends on an error or after 2 s, whichever comes first; reaching the deadline is
        // the normal outcome here.
        awaitUntil { model.uiState.value!!.error != null || System.currentTimeMillis() > end }

        val s = model.uiState.value!!
        // Cancelled status, no error and still only the original.
        assertEquals(RestoreStatus.Cancelled, s.status)
        assertNull(s.error)
        assertEquals(1, s.versions.size)
    }

    @Test
    fun theOriginalCannotBeUndoneAndVersionsOutOfRangeAreIgnored() {
        // No sign-in is needed because no tool runs.
        model.load(artifact)

        // Undo with only the original and selecting index 3 change nothing; toggleCompare with a
        // single version leaves compare off.
        model.undoLastVersion()
        model.selectVersion(3)
        model.toggleCompare()

        val s = model.uiState.value!!
        assertEquals(1, s.versions.size)
        assertEquals(0, s.currentIndex)
        assertFalse(s.showCompare)
    }
}
