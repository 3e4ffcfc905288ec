/*
 * Checks which mode, template and tier MosaicEngine.compose picks for pools of 8, 20 and 45
 * synthetic solid-gray candidates, and how MosaicComposePoolPolicy.plan turns a timeline
 * selection, an album menu or an album selection into a pool plan. The pool helper builds each
 * candidate's color feature from a 16-pixel RGBA buffer. The compose helper asks the engine for a
 * layout whose target color is the average of the same pool.
 */
package com.sysatra.feature.mosaic

import android.app.Application
import com.sysatra.feature.mosaic.domain.MosaicCandidate
import com.sysatra.feature.mosaic.domain.MosaicColorFeature
import com.sysatra.feature.mosaic.domain.MosaicComposeEntryKind
import com.sysatra.feature.mosaic.domain.MosaicComposePoolPolicy
import com.sysatra.feature.mosaic.domain.MosaicDegradeReason
import com.sysatra.feature.mosaic.domain.MosaicDensityTier
import com.sysatra.feature.mosaic.domain.MosaicEngine
import com.sysatra.feature.mosaic.domain.MosaicExpandConfirmKind
import com.sysatra.feature.mosaic.domain.MosaicSingleMode
import com.sysatra.feature.mosaic.domain.MosaicSpec
import com.sysatra.feature.mosaic.domain.MosaicTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** How the mosaic lays photos out for the pool it gets, and how an album or selection becomes a pool. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MosaicLayoutTest {
    /** [count] photos of solid grays, lightest first. */
    private fun pool(count: Int, representatives: Int = 0): List<MosaicCandidate> = (0 until count).map { i ->
        val v = (255 - i * 200 / count).toByte()
        // 16 pixels of 4 bytes; each alpha byte is -1, meaning 0xFF, and RGB is v. With 45 photos,
        // i = 44 gives 255 - 8800/45 = 255 - 195 = 60.
        val rgba = ByteArray(4 * 16) { k -> if (k % 4 == 3) -1 else v }
        // The first representatives candidates are flagged as representatives, and none has a
        // semantic embedding.
        MosaicCandidate(
            localIdentifier = "p$i",
            colorFeature = MosaicColorFeature.make(rgba, 16),
            semanticEmbedding = null,
            isRepresentative = i < representatives,
        )
    }

    /**
     * The target color is the average color of the whole pool being laid out.
     */
    private fun compose(pool: List<MosaicCandidate>, template: MosaicTemplate? = null) =
        MosaicEngine.compose(pool = pool, preferredTemplate = template, targetColor = { MosaicEngine.averageColor(pool) })

    @Test
    fun tooFewPhotosGiveTheGuide() {
        // Eight photos fall below the minimum, so the engine gives the guide and lays out no
        // cells.
        val composition = compose(pool(8))

        assertEquals(MosaicSingleMode.GUIDE, composition.mode)
        assertEquals(MosaicDegradeReason.POOL_BELOW_MINIMUM, composition.degradeReason)
        assertTrue(composition.cells.isEmpty())
    }

    @Test
    fun aSmallPoolShowsOneCuratedPhoto() {
        // Twenty photos, three of them representatives, give a one-cell curation.
        val photos = pool(20, representatives = 3)
        val composition = compose(photos)

        assertEquals(MosaicSingleMode.CURATION, composition.mode)
        assertEquals(1, composition.gridPerSide)
        assertEquals(MosaicDegradeReason.FULL_MOSAIC_UNAVAILABLE, composition.degradeReason)
        // The curated photo comes from the representatives.
        assertTrue(composition.cells.single().photoIdentifier in setOf("p0", "p1", "p2"))
    }

    @Test
    fun fortyPhotosFillTheBigTextMaskWithinTheReuseCap() {
        // A pool of 45 is built for this case.
        val photos = pool(45)
        val composition = compose(photos)

        assertEquals(MosaicSingleMode.FULL_MOSAIC, composition.mode)
        assertEquals(MosaicTemplate.BIG_TEXT, composition.template)
        assertEquals(MosaicDensityTier.MEDIUM, composition.tier)
        assertTrue(composition.cells.isNotEmpty())
        // One photo per grid cell, and no photo more often than the reuse cap.
        assertEquals(composition.cells.size, composition.cells.map { it.column to it.row }.toSet().size)
        val uses = composition.cells.groupingBy { it.photoIdentifier }.eachCount()
        // No photo is used more often than the reuse cap.
        assertTrue(uses.values.max() <= MosaicSpec.MAX_REUSE_PER_PHOTO)
        assertTrue(composition.cells.all { it.column in 0 until composition.gridPerSide && it.row in 0 until composition.gridPerSide })
    }

    @Test
    fun selectionsBelowTheMinimumWaitForConfirmation() {
        // The selection holds a duplicate "a" and an empty id; the plan keeps "a" and "b" once
        // each, in first-seen order.
        val plan = MosaicComposePoolPolicy.plan(MosaicComposeEntryKind.TimelineSelection(listOf("a", "", "b", "a")))!!

        assertEquals(listOf("a", "b"), plan.representativeAssetIds)
        // A timeline selection sets no library scope.
        assertNull(plan.libraryScopeAssetIds)
        assertEquals(MosaicExpandConfirmKind.SELECTION_BELOW_MINIMUM, plan.pendingExpandConfirm)
        // Confirming the widening clears the pending confirmation and keeps the selected ids.
        val confirmed = MosaicComposePoolPolicy.confirmedExpandingToLibrary(plan)
        assertNull(confirmed.pendingExpandConfirm)
        assertEquals(listOf("a", "b"), confirmed.representativeAssetIds)
    }

    @Test
    fun anAlbumMenuComposesFromTheWholeAlbumInAStableOrder() {
        // Zero-padded ids make string order match number order, and toSet keeps the shuffled
        // order, so the sorted result below shows that the plan sorts.
        val ids = (1..12).map { "id%02d".format(it) }.shuffled().toSet()

        val plan = MosaicComposePoolPolicy.plan(MosaicComposeEntryKind.AlbumMenu(ids))!!

        assertEquals(ids.sorted(), plan.libraryScopeAssetIds)
        // An album menu gives a closed pool that needs no confirmation.
        assertTrue(plan.isClosedPool)
        assertNull(plan.pendingExpandConfirm)
        // A small album asks before widening to the library.
        val small = MosaicComposePoolPolicy.plan(MosaicComposeEntryKind.AlbumMenu(setOf("x", "y")))!!
        assertEquals(MosaicExpandConfirmKind.ALBUM_BELOW_MINIMUM, small.pendingExpandConfirm)
        // An empty album gives no plan.
        assertNull(MosaicComposePoolPolicy.plan(MosaicComposeEntryKind.AlbumMenu(emptySet())))
    }

    @Test
    fun anAlbumSelectionKeepsOnlyTheAlbumsPhotos() {
        val album = (1..10).map { "m$it" }.toSet()

        // "elsewhere" is not in the album, so it is dropped from the scope.
        val plan = MosaicComposePoolPolicy.plan(
            MosaicComposeEntryKind.AlbumSelection(selectedIds = album.toList() + "elsewhere", albumLocalIds = album),
        )!!

        // The scope keeps the selection's order m1…m10; a string sort would have put m10 right
        // after m1.
        assertEquals(album.toList(), plan.libraryScopeAssetIds)
    }
}
