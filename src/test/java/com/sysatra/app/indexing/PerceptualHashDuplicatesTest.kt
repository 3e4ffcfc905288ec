/*
 * Covers the perceptual hash of drawn bitmaps and the local duplicate grouping built on it. Native
 * graphics mode makes Canvas really draw, so scene and inverted give PerceptualHash.compute real
 * pixels. phashHammingDistance compares hex hashes bit by bit and returns Int.MAX_VALUE for inputs
 * it cannot compare. LocalDuplicateGrouper is checked on distance, image shape, screenshot kind
 * and rejected pairs, including which id names a group.
 */
package com.sysatra.app.indexing

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.ml.mobileclip.PerceptualHash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PerceptualHashDuplicatesTest {

    /** Left half dark, right half light, with a light square top left. */
    private fun scene(width: Int, height: Int, shade: Int = 0): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // shade only lifts the dark background, so a shaded scene keeps the same layout with
        // slightly different pixels.
        canvas.drawColor(Color.rgb(30 + shade, 30 + shade, 30 + shade))
        val paint = Paint().apply { color = Color.rgb(220, 220, 220) }
        canvas.drawRect(width / 2f, 0f, width.toFloat(), height.toFloat(), paint)
        canvas.drawRect(0f, 0f, width / 4f, height / 4f, paint)
        return bitmap
    }

    /**
     * Same layout as scene with dark and light swapped, so every region's brightness is reversed.
     */
    private fun inverted(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(220, 220, 220))
        val paint = Paint().apply { color = Color.rgb(30, 30, 30) }
        canvas.drawRect(width / 2f, 0f, width.toFloat(), height.toFloat(), paint)
        canvas.drawRect(0f, 0f, width / 4f, height / 4f, paint)
        return bitmap
    }

    @Test
    fun hashIsSixteenHexDigitsAndStableAcrossSizes() {
        // A 400x300 scene and a half-size, 10-lighter one must hash alike: distance 0.
        val big = PerceptualHash.compute(scene(400, 300))
        val small = PerceptualHash.compute(scene(200, 150, shade = 10))
        // 16 lowercase hex digits make 64 bits.
        assertTrue(big.matches(Regex("[0-9a-f]{16}")))
        assertEquals(0, phashHammingDistance(big, small))
    }

    @Test
    fun differentPicturesAreFarApart() {
        val a = PerceptualHash.compute(scene(400, 300))
        val b = PerceptualHash.compute(inverted(400, 300))
        // Swapping dark and light flips every bit: 64 of 64 differ.
        assertEquals(64, phashHammingDistance(a, b))
    }

    @Test
    fun hammingDistanceCountsBitsAndRejectsMismatches() {
        // a is 1010 and 3 is 0011; their XOR 1001 has 2 set bits.
        assertEquals(2, phashHammingDistance("a", "3"))
        // Upper and lower case hex compare as equal.
        assertEquals(0, phashHammingDistance("ABCD", "abcd"))
        // Different lengths and non-hex digits both give Int.MAX_VALUE, above any threshold.
        assertEquals(Int.MAX_VALUE, phashHammingDistance("abc", "abcd"))
        assertEquals(Int.MAX_VALUE, phashHammingDistance("zz", "00"))
    }

    /**
     * The 4000x3000 default gives every photo the same 4:3 landscape shape, and a null kind marks
     * an ordinary photo.
     */
    private fun asset(id: Long, pHash: String, width: Int = 4000, height: Int = 3000, kind: String? = null) =
        LocalAssetEntity(
            mediaId = id,
            uri = "content://media/external/images/media/$id",
            dateTakenMillis = 1_700_000_000_000L + id,
            pHash = pHash,
            width = width,
            height = height,
            contentKindRaw = kind,
        )

    @Test
    fun nearIdenticalHashesOfSameShapeFormOneGroupSeededByLowestId() {
        // 7 and 3 differ in one bit (last digit 0 against 1) and join. 9 is the bitwise complement
        // of 7, 64 bits away, and stays alone. The group id is the lowest member id, 3, although 7
        // comes first in the list.
        val grouped = LocalDuplicateGrouper().assignGroups(
            listOf(
                asset(7, "ffff0000ffff0000"),
                asset(3, "ffff0000ffff0001"),
                asset(9, "0000ffff0000ffff"),
            ),
        ).associateBy { it.mediaId }
        assertEquals("3", grouped.getValue(3).duplicateGroupId)
        assertEquals("3", grouped.getValue(7).duplicateGroupId)
        assertTrue(grouped.getValue(3).duplicateRepresentative)
        assertNull(grouped.getValue(9).duplicateGroupId)
    }

    @Test
    fun aspectMismatchScreenshotsAndRejectedPairsStayApart() {
        val grouper = LocalDuplicateGrouper()
        // 3 differing bits pass for photos but not for screenshots (limit 2).
        assertTrue(grouper.areExactDuplicates(asset(1, "ffff0000ffff0000"), asset(2, "ffff0000ffff0007")))
        assertTrue(
            !grouper.areExactDuplicates(
                asset(1, "ffff0000ffff0000", kind = "screenCapture"),
                asset(2, "ffff0000ffff0007", kind = "screenCapture"),
            ),
        )
        // Same hash, but 3000x4000 against 4000x3000: portrait against landscape keeps them apart.
        assertTrue(!grouper.areExactDuplicates(asset(1, "ffff0000ffff0000"), asset(2, "ffff0000ffff0000", 3000, 4000)))
        // Key for the pair 1 and 2; identical hashes still stay ungrouped once the pair is listed
        // as rejected.
        val rejected = com.sysatra.core.database.DuplicatePairKey.make(1, 2)
        val out = grouper.assignGroups(
            listOf(asset(1, "ffff0000ffff0000"), asset(2, "ffff0000ffff0000")),
            rejectedPairKeys = setOf(rejected),
        )
        // With only two assets and their pair refused, neither gets a group id.
        assertTrue(out.all { it.duplicateGroupId == null })
    }
}
