/*
 * Builds a shareable wishlist poster bitmap from places, photos, an optional stitched map and an
 * optional QR code. It plans the rows first, then decodes the row photos on the IO dispatcher. Pin
 * thumbnails are decoded only after that, because they can reuse the row photos. The map, QR code
 * and localized text are then combined into one document, which is drawn on the Default
 * dispatcher. Every source bitmap decoded here is recycled once the poster is drawn or the export
 * fails, so only the composite outlives the call.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.graphics.Bitmap

import com.sysatra.feature.map.R as TiandituR
import com.sysatra.feature.map.TiandituCamera
import com.sysatra.feature.map.TiandituClient
import com.sysatra.feature.map.TiandituKey
import com.sysatra.feature.map.TiandituPoint
import com.sysatra.feature.map.TiandituTiles
import com.sysatra.feature.wishlist.domain.WishlistExportPhoto
import com.sysatra.feature.wishlist.domain.WishlistPosterLeg
import com.sysatra.feature.wishlist.domain.WishlistPosterMapPin
import com.sysatra.feature.wishlist.domain.WishlistPosterPlace
import com.sysatra.feature.wishlist.domain.wishlistMomentsFrame
import com.sysatra.feature.wishlist.domain.wishlistPosterHeaderHeight
import com.sysatra.feature.wishlist.domain.wishlistPosterMapFrame
import com.sysatra.feature.wishlist.domain.wishlistPosterMapPins
import com.sysatra.feature.wishlist.domain.wishlistPosterPhotoWidth
import com.sysatra.feature.wishlist.domain.wishlistPosterPlan
import com.sysatra.feature.wishlist.domain.wishlistPosterRenderScale
import com.sysatra.feature.wishlist.domain.wishlistPosterTotalHeight
import com.sysatra.feature.wishlist.domain.wishlistPublicShareUrl

import java.text.DateFormat
import java.util.Date

import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Zoom is a log2 scale, so log2(1.01), about 0.0144 zoom levels, means the two scales may differ
 * by at most 1%.
 */
private const val EXPORT_MAP_FRAME_TOLERANCE = 0.01
private const val WEB_MERCATOR_LATITUDE = 85.05112878

// Two cameras match when their zooms differ by less than the frame tolerance and the centre of
// one lands within 10 px of the other's centre on a 1000×1000 viewport.
fun wishlistExportMapCamerasMatch(left: TiandituCamera, right: TiandituCamera): Boolean {
  // NaN would make the zoom comparison below false and let the cameras pass, so non-finite values
  // are rejected first.
  if (!left.zoom.isFinite() || !right.zoom.isFinite() ||
    !left.centerLatitude.isFinite() || !right.centerLatitude.isFinite() ||
    !left.centerLongitude.isFinite() || !right.centerLongitude.isFinite()
  ) return false
  if (abs(left.zoom - right.zoom) > log2(1.0 + EXPORT_MAP_FRAME_TOLERANCE)) return false
  // Right's centre is projected through left's camera. For example, dx = 6 and dy = 8 give 100,
  // which still matches because the bound is inclusive.
  val (x, y) = TiandituTiles.screenPoint(right.centerLongitude, right.centerLatitude, left, 1000, 1000)
  val dx = x - 500f
  val dy = y - 500f
  return dx * dx + dy * dy <= 100f
}

// A finite override wins over the fitted camera, clamped to the tile zoom range and the Web
// Mercator latitude limit.
fun wishlistExportCamera(fitted: TiandituCamera?, override: TiandituCamera?): TiandituCamera? {
  // A null or non-finite override keeps the fitted camera, which may itself be null.
  if (override == null) return fitted
  if (!override.zoom.isFinite() || !override.centerLatitude.isFinite() ||
    !override.centerLongitude.isFinite()
  ) return fitted
  // Longitude is not clamped. For example, an override at zoom 20 and latitude 89 becomes zoom 18
  // and latitude 85.05112878.
  return override.copy(
    zoom = override.zoom.coerceIn(3.0, 18.0),
    centerLatitude = override.centerLatitude.coerceIn(-WEB_MERCATOR_LATITUDE, WEB_MERCATOR_LATITUDE),
  )
}

/**
 * Returns the composite poster and, when a map was drawn, its frame and camera. It throws if the
 * map was required by an override but could not be produced.
 */
internal suspend fun renderWishlistPoster(
  context: Context,
  wishlistId: String,
  title: String,
  description: String,
  categoryLabel: String,
  isPublic: Boolean,
  places: List<WishlistPosterPlace>,
  photos: List<WishlistExportPhoto>,
  linksByPoi: Map<String, Set<String>>,
  exports: Map<String, List<String>>,
  routeEnabled: Boolean,
  routeLegs: List<WishlistPosterLeg>,
  filterCaption: String? = null,
  cameraOverride: TiandituCamera? = null,
): WishlistExportImages {
  val plan = wishlistPosterPlan(places, photos, linksByPoi, exports, routeEnabled)
  val mapPins = wishlistPosterMapPins(places, plan)
  val metrics = wishlistPosterMetrics()
  // A leg needs at least two points to draw a line, so single-point legs alone do not create a
  // map.
  val hasMap = mapPins.isNotEmpty() || routeLegs.any { it.points.size >= 2 }
  val hasQr = isPublic && wishlistId.isNotBlank()
  val hasFilter = !filterCaption.isNullOrBlank()
  // Each row contributes a (has stamp, has photos) pair, which the height estimate uses to size
  // that row.
  val rowInputs = plan.rows.map { (it.stamp != null) to it.assetIds.isNotEmpty() }
  val estimatedHeight =
    wishlistPosterTotalHeight(metrics, description.isNotBlank(), hasMap, rowInputs, hasQr, hasFilter)
  // Every pixel size requested below is the logical size times this scale.
  val scale = wishlistPosterRenderScale(estimatedHeight)
  val photoById = photos.associateBy { it.id }

  val photoCache = mutableMapOf<String, Bitmap>()
  for (row in plan.rows) {
    val width = wishlistPosterPhotoWidth(row.assetIds.size)
    // For example, a logical width of 300 at scale 2.5 requests 750 px. The lower bound of 1 keeps
    // the requested sizes positive at tiny scales.
    val requestWidth = (width * scale).roundToInt().coerceAtLeast(1)
    val requestHeight = (200f * scale).roundToInt().coerceAtLeast(1)
    for (assetId in row.assetIds) {
      // An asset shared by several rows is decoded once. A missing URI or failed decode just
      // leaves that photo out of its row.
      if (photoCache.containsKey(assetId)) continue
      val uri = photoById[assetId]?.uri ?: continue
      val decoded = withContext(Dispatchers.IO) {
        decodeWishlistPosterPhoto(context.contentResolver, uri, requestWidth, requestHeight)
      } ?: continue
      photoCache[assetId] = decoded
    }
  }

  val map = if (!hasMap) null else {
    // The thumbnail side is 132/1080 of the map side. For example, a 2160 px map gets 264 px
    // thumbnails.
    val pinThumbSize =
      (wishlistPosterMapPixelSide(scale) * 132f / 1080f).roundToInt().coerceAtLeast(1)
    val pinPhotoCache = mutableMapOf<String, Bitmap>()
    val pinThumbs = mutableListOf<Bitmap>()
    for (pin in mapPins) {
      val assetId = pin.assetId ?: continue
      if (pinPhotoCache.containsKey(assetId)) continue
      // Reuse the cache written by the per-row pass when it's big enough to be sharp here.
      val cached = photoCache[assetId]
      // Reused row photos are not added to pinThumbs, so the finally block below never recycles a
      // bitmap the rows still need.
      if (cached != null && minOf(cached.width, cached.height) >= pinThumbSize) {
        pinPhotoCache[assetId] = cached
        continue
      }
      val uri = photoById[assetId]?.uri ?: continue
      val aspectThumb = withContext(Dispatchers.IO) {
        decodeWishlistPosterPhoto(
          context.contentResolver, uri, pinThumbSize, pinThumbSize
        )
      } ?: continue
      pinPhotoCache[assetId] = aspectThumb
      pinThumbs += aspectThumb
    }
    try {
      // Returns null when no camera can be fitted or the tile stitch fails.
      loadPosterMap(context, mapPins, pinPhotoCache, routeLegs, scale, cameraOverride)
    } catch (e: Throwable) {
      // The rows will not be drawn on this path, so the row photos are released too.
      for (b in photoCache.values) if (!b.isRecycled) b.recycle()
      throw e
    } finally {
      // Only thumbnails decoded for the pins are released; reused row photos are still drawn below.
      for (b in pinThumbs) if (!b.isRecycled) b.recycle()
    }
  }
  // A camera override is only meaningful together with the stitched map; fail the export
  // instead of producing a poster without it.
  if (cameraOverride != null && hasMap && map == null) {
    // The map was expected but loadPosterMap returned null.
    for (b in photoCache.values) if (!b.isRecycled) b.recycle()
    error("map")
  }

  val qr = if (!hasQr) null else {
    val shareLink = wishlistPublicShareUrl("https://share.example", wishlistId)
    // The QR code links to the public share URL, and its logical side is 88.
    val qrSize = (88f * scale).roundToInt().coerceAtLeast(1)
    wishlistPosterQr(shareLink, qrSize)
  }

  val dateStyle = DateFormat.getDateInstance(DateFormat.MEDIUM)
  // For example, 3 planned rows and 2 waiting places give stats arguments 3 and 5, followed by a
  // waiting suffix for 2.
  val stats = buildString {
    append(
      context.getString(
        R.string.wishlist_export_stats,
        plan.rows.size,
        plan.rows.size + plan.waitingCount,
      ),
    )
    if (plan.waitingCount > 0) {
      append(" · ")
      append(context.getString(R.string.wishlist_export_waiting, plan.waitingCount))
    }
  }
  val header = context.getString(R.string.wishlist_export_brand)
  val subtitle = context.getString(
    R.string.wishlist_export_section,
    categoryLabel,
  )
  // Trimming cannot change whether the text is blank, so the blankness checks before and after
  // this line agree.
  val description = description.trim()
  val generated = context.getString(
    R.string.wishlist_export_generated,
    dateStyle.format(Date()),
  )
  val qrCaption =
    if (hasQr) context.getString(R.string.wishlist_export_qr_caption) else null
  val mapAttribution = context.getString(TiandituR.string.tianditu_attribution)

  // Each row draws only the photos that decoded successfully.
  val rows = plan.rows.map { row ->
    WishlistPosterDrawnRow(
      title = row.title,
      dateText = dateStyle.format(Date(row.earliestTakenAtMillis)),
      photos = row.assetIds.mapNotNull { photoCache[it] },
      stamp = row.stamp,
    )
  }

  val content = WishlistPosterDocument(
    brand = header,
    section = subtitle,
    name = title,
    description = description,
    filterCaption = filterCaption,
    stats = stats,
    footer = generated,
    qrCaption = qrCaption,
    attribution = mapAttribution,
    rows = rows,
    map = map?.bitmap,
    qr = qr,
  )
  // Where the map sits on the final poster layout.
  val mapFrame = map?.let {
    // The inputs match the estimate above, so the frame is placed within the same logical height
    // that set the scale.
    val withDescription = description.isNotBlank()
    wishlistPosterMapFrame(
      logicalHeight = wishlistPosterTotalHeight(
        metrics, withDescription, hasMap, rowInputs, hasQr, hasFilter
      ),
      headerHeight = wishlistPosterHeaderHeight(metrics, withDescription, hasFilter),
    )
  }
  try {
    val poster = withContext(Dispatchers.Default) {
      wishlistPosterBitmap(content)
    }
    // The single composite is returned both as the main image and as a one-item list.
    return WishlistExportImages(poster, listOf(poster), mapFrame, map?.camera)
  } finally {
    // The composite is returned to the caller; every source bitmap drawn into it is released.
    for (b in photoCache.values) if (!b.isRecycled) b.recycle()
    // The map and QR bitmaps are already drawn into the poster, so they are released here together
    // with the row photos.
    map?.bitmap?.takeUnless { it.isRecycled }?.recycle()
    qr?.takeUnless { it.isRecycled }?.recycle()
  }
}

private suspend fun loadPosterMap(
  context: Context,
  pins: List<WishlistPosterMapPin>,
  pinPhotos: Map<String, Bitmap>,
  routeLegs: List<WishlistPosterLeg>,
  scale: Float,
  cameraOverride: TiandituCamera?,
): StitchedPosterMap? {
  val side = wishlistPosterMapPixelSide(scale)
  // Points from all usable legs are joined into one list, so the fit covers the whole route.
  val routePoints = routeLegs.flatMap { leg -> if (leg.points.size >= 2) leg.points else emptyList() }
  // Fit the route when there is one; otherwise fit the moments frame of the pins.
  val fitted = if (routePoints.isNotEmpty()) {
    TiandituTiles.fitRoute(
      routePoints.map { TiandituPoint(it.latitude, it.longitude) }, side, side
    )
  } else {
    // When no locale is configured, an empty tag is passed to wishlistMomentsFrame.
    val locale = context.resources.configuration.locales[0]?.toLanguageTag().orEmpty()
    val visited = pins.filter { it.visited }.map { it.point }
    val drafts = pins.filterNot { it.visited }.map { it.point }
    val frame = wishlistMomentsFrame(visited, drafts, locale)
    // Visited and draft pins are passed to the moments frame separately.
    TiandituTiles.fitContent(frame.map { TiandituPoint(it.latitude, it.longitude) }, side, side)
  }
  // The override is applied after fitting, so a valid override still yields a camera when fitting
  // returns null.
  val fallbackCamera = wishlistExportCamera(fitted, cameraOverride) ?: return null
  val key = TiandituKey.from(context)
  val bitmap = TiandituClient.stitch(key, fallbackCamera, side, side) ?: return null
  // Pins, thumbnails and route are drawn directly onto the stitched bitmap, using the same camera
  // that framed the tiles.
  wishlistPosterMarkMap(bitmap, fallbackCamera, pins, pinPhotos, routeLegs)
  // The camera is returned with the bitmap so the caller can report the framing that was actually
  // used.
  return StitchedPosterMap(bitmap, fallbackCamera)
}
