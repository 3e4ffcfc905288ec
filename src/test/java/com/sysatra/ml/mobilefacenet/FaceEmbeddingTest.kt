/*
 * Checks the face-embedding helpers as pure functions under Robolectric. The codec writes floats
 * as little-endian bytes and reads them back, and it rejects null, empty and one-byte blobs. The
 * math helpers compute cosine similarity and L2 normalization. The aligner builds a similarity
 * matrix from exactly five landmarks. SFaceEncoder must report not loaded in a bare application
 * context.
 */
package com.sysatra.ml.mobilefacenet

import android.app.Application
import android.graphics.PointF
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FaceEmbeddingTest {

    @Test
    fun codecRoundTripsLittleEndianFloats() {
        val values = floatArrayOf(0.5f, -1.25f, 3f)
        val bytes = FaceEmbeddingCodec.toBytes(values)
        // Three floats at four bytes each give twelve bytes.
        assertEquals(12, bytes.size)
        // 0.5f is 0x3F000000, written low byte first.
        assertArrayEquals(byteArrayOf(0, 0, 0, 0x3F), bytes.copyOfRange(0, 4))
        // A delta of 0 means the round trip must be bit-exact.
        assertArrayEquals(values, FaceEmbeddingCodec.fromBytes(bytes), 0f)
    }

    @Test
    fun codecRejectsMissingAndPlaceholderBlobs() {
        assertNull(FaceEmbeddingCodec.fromBytes(null))
        assertNull(FaceEmbeddingCodec.fromBytes(ByteArray(0)))
        // FaceContinuityPreparer's attempt placeholder is a single zero byte.
        assertNull(FaceEmbeddingCodec.fromBytes(byteArrayOf(0)))
    }

    @Test
    fun cosineAndNormalize() {
        // (2, 4) is (1, 2) scaled by 2, and cosine ignores length, so the result is exactly 1.
        assertEquals(1f, FaceEmbeddingMath.cosineSimilarity(floatArrayOf(1f, 2f), floatArrayOf(2f, 4f)), 1e-6f)
        // The vectors point in opposite directions, so the result is -1.
        assertEquals(-1f, FaceEmbeddingMath.cosineSimilarity(floatArrayOf(1f, 0f), floatArrayOf(-3f, 0f)), 1e-6f)
        // The vectors are perpendicular, so the dot product and the result are 0.
        assertEquals(0f, FaceEmbeddingMath.cosineSimilarity(floatArrayOf(1f, 0f), floatArrayOf(0f, 5f)), 1e-6f)
        // Different embedding spaces never match.
        assertEquals(0f, FaceEmbeddingMath.cosineSimilarity(floatArrayOf(1f), floatArrayOf(1f, 0f)), 0f)
        // The length of (3, 4) is 5, so dividing each part by 5 gives (0.6, 0.8).
        assertArrayEquals(floatArrayOf(0.6f, 0.8f), FaceEmbeddingMath.l2Normalize(floatArrayOf(3f, 4f)), 1e-6f)
    }

    @Test
    fun alignerMapsLandmarksOntoTheTemplate() {
        // The template itself, scaled by 3 and shifted: the transform must undo exactly that.
        val template = listOf(
            PointF(73.5318f, 51.5014f),
            PointF(38.2946f, 51.6963f),
            PointF(56.0252f, 71.7366f),
            PointF(70.7299f, 92.2041f),
            PointF(41.5493f, 92.3655f),
        )
        // Each source point is x*3+100, y*3+40, so the matrix must compute ((x-100)/3, (y-40)/3).
        val source = template.map { PointF(it.x * 3f + 100f, it.y * 3f + 40f) }
        val matrix = FaceLandmarkAligner.similarityTransform(source)!!
        val points = FloatArray(10)
        // mapPoints takes interleaved x,y pairs and overwrites them in place with the mapped
        // values.
        source.forEachIndexed { i, p -> points[2 * i] = p.x; points[2 * i + 1] = p.y }
        matrix.mapPoints(points)
        template.forEachIndexed { i, p ->
            assertEquals(p.x, points[2 * i], 1e-3f)
            assertEquals(p.y, points[2 * i + 1], 1e-3f)
        }
        // With only four landmarks the aligner gives no matrix.
        assertNull(FaceLandmarkAligner.similarityTransform(source.take(4)))
    }

    @Test
    fun encoderCountsAsNotLoadedWithoutThePeoplePack() {
        assertFalse(SFaceEncoder(ApplicationProvider.getApplicationContext()).isLoaded())
    }
}
