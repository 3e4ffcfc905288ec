/*
 * Exercises DigitizationFlowViewModel directly, with no UI. albumPage classifies a synthetic
 * two-print page and takes the batch out of its AlbumPage routing. The tests call route, confirm
 * and startBatchCrop in that order, then feed each candidate a scan master built from the current
 * editor source. Other tests cover a retake after a single routed image, and recovery when the
 * editor's bitmap has been recycled. State is read again from model.state.value after each call.
 */
package com.sysatra.feature.digitization

import android.app.Application
import com.sysatra.feature.digitization.ScanPages.page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The flow state's rules: batch cropping of an album page, retakes and stale sessions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DigitizationFlowRulesTest {
    private val model = DigitizationFlowViewModel()

    private fun albumPage(): ScanAlbumPageBatch {
        val routing = ScanPageSplitService.classify(
            page(800, 600, intArrayOf(100, 90, 340, 270), intArrayOf(440, 320, 700, 520)),
            frameCount = 2,
        )
        // The cast throws if classify routes the page as Single; frameCount 2 is carried into the
        // batch.
        return (routing as ScanPageSplitService.Routing.AlbumPage).batch
    }

    @Test
    fun batchCropWalksTheCandidatesThenReportsDone() {
        model.setInputSource(ScanInputSource.Camera)
        val batch = albumPage()
        model.routeAlbumPage(batch)
        model.confirmAlbumBatch(batch.candidates)
        model.startBatchCrop()

        var s = model.state.value
        assertEquals(0, s.batchCropIndex)
        // Candidates are already straightened, so the editor skips rectification, starts on the
        // first candidate's bounds and reports the full page size of 800×600.
        assertTrue(s.editorAlreadyRectified)
        assertEquals(batch.candidates[0].normalizedBounds, s.editorPageQuad)
        assertEquals("800×600", s.editorPagePixelSize)
        val firstSource = s.editorSource!!

        // The scan master uses a 4% inset, frameCount 2 and alreadyRectified so it matches the
        // editor's state.
        val first = ScanImageProcessor.buildScanMaster(firstSource, NormalizedQuad.defaultInset(0.04f), 2, alreadyRectified = true)
        // false means candidates remain; the index moves to 1 with that candidate's bounds.
        assertFalse(model.confirmBatchArtifact(first))
        s = model.state.value
        assertEquals(1, s.batchCropIndex)
        assertEquals(batch.candidates[1].normalizedBounds, s.editorPageQuad)
        assertEquals(batch.candidates[1], s.currentBatchCandidate)

        val second = ScanImageProcessor.buildScanMaster(s.editorSource!!, NormalizedQuad.defaultInset(0.04f), 2, alreadyRectified = true)
        // true after the last candidate; the two artifacts are kept in confirm order and no
        // candidate is current.
        assertTrue(model.confirmBatchArtifact(second))
        s = model.state.value
        assertEquals(listOf(first, second), s.batchArtifacts)
        assertNull(s.currentBatchCandidate)
        // The workbench offers the batch only for one of its own scans.
        assertEquals(listOf(first, second), s.workbenchBatchArtifacts(second))
    }

    @Test
    fun backFromBatchSaveReopensTheFirstCandidateWithItsCorners() {
        val batch = albumPage()
        model.routeAlbumPage(batch)
        model.confirmAlbumBatch(batch.candidates)
        model.startBatchCrop()
        val corners = NormalizedQuad.defaultInset(0.1f)
        val first = ScanImageProcessor.buildScanMaster(model.state.value.editorSource!!, corners, 1, alreadyRectified = true)
        model.confirmBatchArtifact(first)
        // Confirming the same artifact twice fills both slots, so the batch reaches its save step.
        model.confirmBatchArtifact(first)

        // Going back returns to index 0 with the 0.1 inset corners the first crop used, and keeps
        // both artifacts.
        model.navigateBackFromBatchSave()

        val s = model.state.value
        assertEquals(0, s.batchCropIndex)
        assertEquals(corners, s.editorCorners)
        assertEquals(2, s.batchArtifacts.size)
    }

    @Test
    fun retakeReopensTheInputItCameFrom() {
        model.setInputSource(ScanInputSource.PhotoLibrary)
        model.routeSingle(page(40, 30), frameCount = 1, pixelSize = "40×30")

        // Popping from a library session clears the editor and bumps the picker request generation
        // from 0 to 1, while the camera generation stays 0; the retake button reads as reselect.
        model.popToInputSource()

        val s = model.state.value
        assertNull(s.editorSource)
        assertEquals(1, s.libraryPickerRequestGeneration)
        assertEquals(0, s.cameraResetGeneration)
        assertEquals(DigitizationStrings.cropReselectRes(), s.cropRetakeButtonTitleRes)
    }

    @Test
    fun aSessionWhoseBitmapsWereRecycledIsReset() {
        model.setInputSource(ScanInputSource.Camera)
        val source = page(40, 30)
        model.routeSingle(source, frameCount = 1, pixelSize = "40×30")
        assertTrue(model.hasActiveSession())
        // While the bitmap is alive there is nothing to recover, so false.
        assertFalse(model.recoverFromStaleSession())

        source.recycle()

        // A recycled source makes recovery clear the editor, keep Camera as input and bump
        // cameraResetGeneration to 1, which ends the session.
        assertTrue(model.recoverFromStaleSession())
        val s = model.state.value
        assertNull(s.editorSource)
        assertEquals(ScanInputSource.Camera, s.inputSource)
        assertEquals(1, s.cameraResetGeneration)
        assertFalse(model.hasActiveSession())
    }
}
