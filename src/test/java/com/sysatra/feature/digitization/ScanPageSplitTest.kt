/*
 * Tests photo detection and routing on synthetic pages from ScanPages.page, whose arrays give a
 * print's pixel left, top, right and bottom. The detector path is detect, then filterNMS, then
 * sortForDisplay. The classify path routes a page as Single or AlbumPage from what it detects, or
 * straight from locked seeds when they are given. Positions are normalized by page width and
 * height into 0..1.
 */
package com.sysatra.feature.digitization

import android.app.Application
import com.sysatra.feature.digitization.ScanPages.page
import com.sysatra.feature.digitization.ScanPages.quad
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/** Photo detection on a page and the single-photo / album-page split, with OpenCV. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanPageSplitTest {
    // Two prints on an 800×600 page: the upper-left one and one lower right.
    private val upperLeft = intArrayOf(100, 90, 340, 270)
    private val lowerRight = intArrayOf(440, 320, 700, 520)

    /**
     * The tolerance of 0.02 is about 16 px across and 12 px down on an 800×600 page.
     */
    private fun assertNear(expected: Float, actual: Float) =
        assertTrue("expected $expected, got $actual", abs(expected - actual) < 0.02f)

    @Test
    fun detectsEachPrintWithCornersInReadingOrder() {
        // lowerRight is drawn first, so sortForDisplay must put the prints back in reading order.
        val detections = ScanMultiPhotoDetector.filterNMS(ScanMultiPhotoDetector.detect(page(800, 600, lowerRight, upperLeft)))
        val quads = ScanMultiPhotoDetector.sortForDisplay(detections.map { it.quad })

        assertEquals(2, quads.size)
        // Upper row first; each quad's corners run TL, TR, BR, BL.
        val first = quads[0]
        // 100/800 = 0.125 and 90/600 = 0.15.
        assertNear(100f / 800, first.topLeft.x)
        assertNear(90f / 600, first.topLeft.y)
        assertNear(340f / 800, first.topRight.x)
        assertNear(270f / 600, first.bottomRight.y)
        assertNear(100f / 800, first.bottomLeft.x)
        // The second print has left 440/800 = 0.55 and bottom 520/600 ≈ 0.867.
        assertNear(440f / 800, quads[1].topLeft.x)
        assertNear(520f / 600, quads[1].bottomLeft.y)
    }

    @Test
    fun sortForDisplayGoesByRowThenColumn() {
        val right = quad(0.6f, 0.1f, 0.9f, 0.3f)
        val left = quad(0.1f, 0.1f, 0.4f, 0.3f)
        val below = quad(0.1f, 0.5f, 0.4f, 0.8f)
        // The input order is reversed; the result puts the two upper quads left to right, then the
        // lower one.
        assertEquals(listOf(left, right, below), ScanMultiPhotoDetector.sortForDisplay(listOf(below, right, left)))
    }

    @Test
    fun aPageWithTwoPrintsBecomesAnAlbumPageBatch() {
        val image = page(800, 600, upperLeft, lowerRight)

        // frameCount 3 is only carried into the batch.
        val routing = ScanPageSplitService.classify(image, frameCount = 3)

        val batch = (routing as ScanPageSplitService.Routing.AlbumPage).batch
        assertEquals(3, batch.frameCount)
        assertEquals("800×600", batch.pixelSizeDescription)
        assertEquals(2, batch.candidates.size)
        // Candidate ids are distinct.
        assertEquals(2, batch.candidates.map { it.id }.toSet().size)
        // Each preview is the print straightened out of the page, about 240×180 for the first.
        val preview = batch.candidates[0].previewImage
        // 240 = 340 − 100 and 180 = 270 − 90, within 6 px.
        assertTrue(abs(preview.width - 240) <= 6 && abs(preview.height - 180) <= 6)
    }

    @Test
    fun onePrintIsASingleScanSeededWithItsOutline() {
        val routing = ScanPageSplitService.classify(page(800, 600, lowerRight), frameCount = 1)

        val processed = (routing as ScanPageSplitService.Routing.Single).processed
        // The seed starts at that print's corner: 440/800 = 0.55 and 320/600 ≈ 0.533.
        assertNear(440f / 800, processed.seed.topLeft.x)
        assertNear(320f / 600, processed.seed.topLeft.y)
        assertEquals("800×600", processed.pixelSizeDescription)
    }

    @Test
    fun aPageWithoutPrintsFallsBackToTheDefaultInset() {
        // A blank page finds no print, so the seed is the default inset.
        val routing = ScanPageSplitService.classify(page(400, 300), frameCount = 1)

        assertEquals(NormalizedQuad.defaultInset(), (routing as ScanPageSplitService.Routing.Single).processed.seed)
    }

    @Test
    fun lockedSeedsDecideWithoutDetecting() {
        val blank = page(400, 300)
        val a = quad(0.1f, 0.1f, 0.4f, 0.4f)
        val b = quad(0.5f, 0.5f, 0.9f, 0.9f)

        // Locked seeds decide even on a blank page: two seeds give an AlbumPage whose bounds are
        // the seeds in the given order, and one seed gives Single with that seed rather than the
        // default inset.
        val two = ScanPageSplitService.classify(blank, 1, listOf(a, b)) as ScanPageSplitService.Routing.AlbumPage
        assertEquals(listOf(a, b), two.batch.candidates.map { it.normalizedBounds })
        val one = ScanPageSplitService.classify(blank, 1, listOf(b)) as ScanPageSplitService.Routing.Single
        assertEquals(b, one.processed.seed)
    }
}
