/*
 * Checks ScanOpenCv's conversions between Android bitmaps and OpenCV Mats under Robolectric's
 * native graphics. Each test first requires ensureLoaded to succeed. Pixel values are then
 * round-tripped through Mats with four, one and three channels.
 */
package com.sysatra.feature.digitization

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanOpenCvTest {

    @Test
    fun bitmapBecomesRgbaMatAndComesBack() {
        assertTrue(ScanOpenCv.ensureLoaded())
        // A 3×2 bitmap becomes a Mat with 2 rows and 3 columns, since rows follow the height.
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).apply {
            setPixel(0, 0, Color.rgb(200, 10, 20))
            setPixel(2, 1, Color.rgb(5, 150, 250))
        }
        val mat = ScanOpenCv.bitmapToMat(bitmap)
        assertEquals(CvType.CV_8UC4, mat.type())
        assertEquals(2, mat.rows())
        assertEquals(3, mat.cols())
        // Channels are R, G, B, A, as the callers' COLOR_RGBA2* conversions expect.
        assertEquals(listOf(200.0, 10.0, 20.0, 255.0), mat.get(0, 0).toList())
        val gray = Mat()
        // The gray Mat has one channel, and matToBitmap must expand it back to a colour bitmap.
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGBA2GRAY)
        val back = ScanOpenCv.matToBitmap(mat)
        assertEquals(Color.rgb(5, 150, 250), back.getPixel(2, 1))
        // A mutable result can be drawn on or changed by callers.
        assertTrue(back.isMutable)
        // Gray comes back as equal R, G and B.
        val g = ScanOpenCv.matToBitmap(gray).getPixel(0, 0)
        // Only red and blue are compared for the gray pixel.
        assertEquals(Color.red(g), Color.blue(g))
    }

    @Test
    fun threeChannelMatsAreReadAsRgb() {
        assertTrue(ScanOpenCv.ensureLoaded())
        // The first channel becomes red, so 10, 20, 30 read back as R, G, B rather than OpenCV's
        // usual BGR order.
        val rgb = Mat(1, 1, CvType.CV_8UC3, Scalar(10.0, 20.0, 30.0))
        assertEquals(Color.rgb(10, 20, 30), ScanOpenCv.matToBitmap(rgb).getPixel(0, 0))
    }
}
