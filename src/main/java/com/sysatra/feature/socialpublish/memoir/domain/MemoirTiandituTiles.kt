/*
 * Memoir wrapper over TiandituTiles: it holds zoom limits, tile size, layer codes and a fit
 * padding fraction, and forwards each call unchanged, except that fit and containsAll first turn
 * footprint stops into TiandituPoint values. The camera returned by fit is what covering,
 * tileScreenRect, screenPoint, pan and zoomAt take, and each tile from covering can feed
 * tileScreenRect and dataServerUrl.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.core.common.Config
import com.sysatra.feature.map.TiandituCamera
import com.sysatra.feature.map.TiandituPoint
import com.sysatra.feature.map.TiandituTile
import com.sysatra.feature.map.TiandituTileScreenRect
import com.sysatra.feature.map.TiandituTiles

/**
 * Memoir-facing facade over [TiandituTiles] that works with footprint city stops.
 */
object MemoirTiandituTiles {
    const val minZoom = 3
    const val maxZoom = 18

    /** Raster tile edge in px. */
    const val tileSize = 256

    const val layerVec = "vec_w"
    const val layerCva = "cva_w"
    const val layerTer = "ter_w"
    const val layerCta = "cta_w"

    /** Fraction of the viewport kept as margin when fitting camera bounds. */
    const val fitPaddingFraction = 0.12f

    /**
     * The default is read from Config.memoirTiandituStyle on every call that omits style;
     * annoLayer follows the same rule.
     */
    fun baseLayer(style: Config.MemoirTiandituStyle = Config.memoirTiandituStyle): String =
        TiandituTiles.baseLayer(style)

    fun annoLayer(style: Config.MemoirTiandituStyle = Config.memoirTiandituStyle): String =
        TiandituTiles.annoLayer(style)

    fun wrapX(x: Int, zoom: Int): Int = TiandituTiles.wrapX(x, zoom)

    fun dataServerUrl(layer: String, tile: TiandituTile, tk: String): String =
        TiandituTiles.dataServerUrl(layer, tile, tk)

    /**
     * The nullable camera comes straight from TiandituTiles.fit, and the stops keep their list
     * order.
     */
    fun fit(
        stops: List<FootprintCityStop>,
        widthPx: Int,
        heightPx: Int,
    ): TiandituCamera? = TiandituTiles.fit(stops.toPoints(), widthPx, heightPx)

    /**
     * paddingPx is an absolute pixel margin, separate from fitPaddingFraction.
     */
    fun containsAll(
        stops: List<FootprintCityStop>,
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
        paddingPx: Int,
    ): Boolean = TiandituTiles.containsAll(stops.toPoints(), camera, widthPx, heightPx, paddingPx)

    fun covering(
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
        marginTiles: Int = 0,
    ): List<TiandituTile> = TiandituTiles.covering(camera, widthPx, heightPx, marginTiles)

    fun tileScreenRect(
        tile: TiandituTile,
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
    ): TiandituTileScreenRect =
        TiandituTiles.tileScreenRect(tile, camera, widthPx, heightPx)

    /**
     * Longitude comes before latitude here, the opposite of the argument order used when toPoints
     * builds each TiandituPoint.
     */
    fun screenPoint(
        longitude: Double,
        latitude: Double,
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
    ): Pair<Float, Float> = TiandituTiles.screenPoint(longitude, latitude, camera, widthPx, heightPx)

    fun pan(camera: TiandituCamera, dxPx: Float, dyPx: Float): TiandituCamera =
        TiandituTiles.pan(camera, dxPx, dyPx)

    fun zoomAt(
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
        focusX: Float,
        focusY: Float,
        newZoom: Double,
    ): TiandituCamera = TiandituTiles.zoomAt(camera, widthPx, heightPx, focusX, focusY, newZoom)
}

/**
 * Named arguments copy each stop's coordinate into the point, and the list keeps its order and
 * duplicates.
 */
private fun List<FootprintCityStop>.toPoints(): List<TiandituPoint> = map {
    TiandituPoint(latitude = it.coordinate.latitude, longitude = it.coordinate.longitude)
}
