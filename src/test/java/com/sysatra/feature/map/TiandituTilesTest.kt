package com.sysatra.feature.map

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The tile math the map draws with: which tiles cover the view, and what stands in for a missing one. */
class TiandituTilesTest {
    private val beijing = TiandituPoint(latitude = 39.9, longitude = 116.4)
    private val shanghai = TiandituPoint(latitude = 31.2, longitude = 121.5)

    @Test
    fun theViewIsCoveredByTheTilesAroundItsCentre() {
        val camera = TiandituCamera(zoom = 10, centerLongitude = beijing.longitude, centerLatitude = beijing.latitude)

        val tiles = TiandituTiles.covering(camera, 512, 512)

        // 512 px at tile zoom 10 spans two or three tiles each way, all at zoom 10.
        assertTrue(tiles.size in 4..9)
        assertTrue(tiles.all { it.z == 10 })
        val (cx, cy) = TiandituTiles.screenPoint(beijing.longitude, beijing.latitude, camera, 512, 512)
        assertEquals(256f, cx, 0.5f)
        assertEquals(256f, cy, 0.5f)
        // The ring adds one tile on every side.
        assertTrue(TiandituTiles.covering(camera, 512, 512, marginTiles = 1).size > tiles.size)
    }

    @Test
    fun aMissingTileIsDrawnFromItsNearestCachedAncestor() {
        val tile = TiandituTile(x = 843, y = 388, z = 10)
        val parent = TiandituTiles.parentOf(tile)!!
        val grandParent = TiandituTiles.parentOf(parent)!!

        assertEquals(listOf(grandParent), TiandituTiles.tilesToDraw(listOf(tile), setOf(grandParent)))
        assertEquals(listOf(tile), TiandituTiles.tilesToDraw(listOf(tile), setOf(tile, parent)))
        // The next fallback wave asks for the parent first, then the grandparent once the parent was tried.
        assertEquals(listOf(parent), TiandituTiles.nextFallbackTiles(listOf(tile), emptySet(), setOf(tile)))
        assertEquals(listOf(grandParent), TiandituTiles.nextFallbackTiles(listOf(tile), emptySet(), setOf(tile, parent)))
        assertNull(TiandituTiles.parentOf(TiandituTile(1, 1, TiandituTiles.minZoom)))
    }

    @Test
    fun columnsWrapAroundTheWorld() {
        assertEquals(7, TiandituTiles.wrapX(-1, 3))
        assertEquals(0, TiandituTiles.wrapX(8, 3))
        assertTrue(TiandituTiles.dataServerUrl("vec_w", TiandituTile(-1, 2, 3), "k").contains("&x=7&y=2&l=3&tk=k"))
    }

    @Test
    fun fittingKeepsEveryPointInsideThePadding() {
        val points = listOf(beijing, shanghai)

        val camera = TiandituTiles.fit(points, 1080, 1920)!!

        val padding = (1080 * TiandituTiles.fitPaddingFraction).toInt()
        assertTrue(TiandituTiles.containsAll(points, camera, 1080, 1920, padding))
        // One more zoom level would push a point out.
        assertTrue(!TiandituTiles.containsAll(points, camera.copy(zoom = camera.zoom + 1), 1080, 1920, padding))
        assertEquals(9.0, TiandituTiles.fit(listOf(beijing), 100, 100)!!.zoom, 0.0)
        assertNull(TiandituTiles.fit(points, 0, 100))
    }
}
