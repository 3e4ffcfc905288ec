/*
 * Builds a nine-tile social-feed image from a wishlist. renderWishlistMoments gets a plan from
 * wishlistMomentsPlan and decodes one small bitmap per photo pin. It then asks loadMomentsMap for
 * a stitched 1080×1080 map marked with pins and route legs, adds a QR code for public lists,
 * composes one image and cuts it into tiles. momentsCopy turns the plan's counts into text. The
 * photo, map and QR bitmaps are recycled on failure and after composition, so only the composite
 * and its tiles are returned.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.graphics.Bitmap
import com.sysatra.feature.map.TiandituCamera
import com.sysatra.feature.map.TiandituClient
import com.sysatra.feature.map.TiandituKey
import com.sysatra.feature.map.TiandituPoint
import com.sysatra.feature.map.TiandituTiles
import com.sysatra.feature.map.R as MapR
import com.sysatra.feature.wishlist.domain.WishlistExportPhoto
import com.sysatra.feature.wishlist.domain.WishlistMomentsPlan
import com.sysatra.feature.wishlist.domain.WishlistPosterLeg
import com.sysatra.feature.wishlist.domain.WishlistPosterMapFrame
import com.sysatra.feature.wishlist.domain.WishlistPosterPlace
import com.sysatra.feature.wishlist.domain.wishlistMomentsPlan
import com.sysatra.feature.wishlist.domain.wishlistPublicShareUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 朋友圈九宫图：合成一张大图并切成 9 张；[cameraOverride] 非空时沿用该地图机位。
 */
suspend fun renderWishlistMoments(
    context: Context,
    wishlistId: String,
    title: String,
    isPublic: Boolean,
    places: List<WishlistPosterPlace>,
    photos: List<WishlistExportPhoto>,
    linksByPoi: Map<String, Set<String>>,
    covers: Map<String, String?>,
    routeEnabled: Boolean,
    routeLegs: List<WishlistPosterLeg>,
    language: String,
    filterCaption: String? = null,
    cameraOverride: TiandituCamera? = null
): WishlistExportImages {
    // Null covers are dropped before planning, so {"a" to "x", "b" to null} reaches the plan as
    // {"a" to "x"}.
    val plan = wishlistMomentsPlan(places, photos, linksByPoi, covers.mapNotNull { (id, cover) -> cover?.let { id to it } }.toMap(), routeEnabled, language)
    val photoById = photos.associateBy { it.id }
    val photoBitmaps = mutableMapOf<String, Bitmap>() // key = assetId（与 plan.photoPins[].assetId 对齐）
    val localCoverSide = 132
    // A route counts only if some leg has two or more points; with only one-point legs, hasRoute
    // is false and loadMomentsMap gets no legs.
    val hasRoute = routeEnabled && routeLegs.any { it.points.size >= 2 }
    // These are declared outside the try so the catch block can recycle whatever was created
    // before a failure.
    var mapBitmap: Bitmap? = null
    var qrBitmap: Bitmap? = null
    var mapCamera: TiandituCamera? = null
    val nine = try {
        // 每个照片图钉解码一张素材；缺 assetId、照片或 uri 的跳过
        for (p in plan.photoPins) {
            val a = p.assetId ?: continue
            val ph = photoById[a] ?: continue
            val uri = ph.uri ?: continue
            // Decoding runs on the IO dispatcher; a null result leaves that pin with no entry in
            // photoBitmaps.
            withContext(Dispatchers.IO) {
                decodeWishlistPosterPhoto(context.contentResolver, uri, localCoverSide, localCoverSide)
            }?.let { photoBitmaps[a] = it }
        }
        val map = loadMomentsMap(context, plan, photoBitmaps, if (hasRoute) routeLegs else emptyList(), cameraOverride)
        // 给出 cameraOverride 却拼不出地图时中止（不画空九宫）
        if (cameraOverride != null && map == null && (plan.frame.isNotEmpty() || hasRoute)) {
            throw IllegalStateException("map")
        }
        mapBitmap = map?.bitmap
        mapCamera = map?.camera
        // 公开且有 id 时附二维码
        qrBitmap = if (isPublic && wishlistId.isNotBlank()) {
            wishlistPosterQr(wishlistPublicShareUrl("https://share.example", wishlistId), 168)
        } else null

        // CPU 密集的合成放到 Default，不占主线程
        withContext(Dispatchers.Default) {
            wishlistMomentsBitmap(
                copy = momentsCopy(context, title, plan, hasRoute, qrBitmap != null, filterCaption),
                map = mapBitmap,
                qr = qrBitmap
            )
        }
    } catch (t: Throwable) {
        // Any Throwable, cancellation included, recycles the bitmaps made so far and is rethrown.
        photoBitmaps.values.forEach { if (!it.isRecycled) it.recycle() }
        mapBitmap?.takeUnless { it.isRecycled }?.recycle()
        qrBitmap?.takeUnless { it.isRecycled }?.recycle()
        throw t
    }
    // 合成后回收素材、地图与二维码位图
    photoBitmaps.values.forEach { if (!it.isRecycled) it.recycle() }
    mapBitmap?.takeUnless { it.isRecycled }?.recycle()
    qrBitmap?.takeUnless { it.isRecycled }?.recycle()
    val tiles = wishlistMomentsTiles(nine)
    // Anything other than exactly nine tiles recycles every tile and the composite before failing,
    // so nothing leaks.
    if (tiles.size != 9) {
        tiles.forEach { if (!it.isRecycled) it.recycle() }
        if (!nine.isRecycled) nine.recycle()
        throw IllegalStateException("moments grid")
    }
    return WishlistExportImages(
        preview = nine,
        toSave = tiles,
        // 有地图时整张图即地图范围
        mapFrame = mapCamera?.let { WishlistPosterMapFrame(0f, 0f, 1f, 1f) },
        mapCamera = mapCamera
    )
}

private fun momentsCopy(
    context: Context,
    title: String,
    plan: WishlistMomentsPlan,
    showRoute: Boolean,
    hasQr: Boolean,
    filterCaption: String?
): WishlistMomentsCopy {
    // The waiting count is only appended to the non-route subtitle; a count of 0 adds nothing.
    val waiting = if (plan.waiting > 0) {
        " · " + context.getString(R.string.wishlist_export_waiting, plan.waiting)
    } else ""
    val subtitle = if (showRoute) {
        context.getString(R.string.wishlist_place_count, plan.placeCount)
    } else {
        context.getString(R.string.wishlist_moments_subtitle, plan.visitedLocated) + waiting
    }
    // Unlocated and overflow notes are joined with " · "; when neither count is positive, note
    // becomes null.
    val notes = buildList {
        if (plan.unlocated > 0) add(context.getString(R.string.wishlist_moments_unlocated, plan.unlocated))
        if (plan.overflow > 0) add(context.getString(R.string.wishlist_moments_overflow, plan.overflow))
    }
    return WishlistMomentsCopy(
        title = title.ifBlank { " " },
        subtitle = subtitle,
        filterCaption = filterCaption,
        note = notes.takeIf { it.isNotEmpty() }?.joinToString(" · "),
        footer = context.getString(R.string.wishlist_export_brand),
        attribution = context.getString(MapR.string.tianditu_attribution),
        unavailable = context.getString(R.string.wishlist_moments_map_unavailable),
        qrCaption = if (hasQr) context.getString(R.string.wishlist_export_qr_caption) else null
    )
}

private suspend fun loadMomentsMap(
    context: Context,
    plan: WishlistMomentsPlan,
    photos: Map<String, Bitmap>,
    legs: List<WishlistPosterLeg>,
    cameraOverride: TiandituCamera?
): StitchedMomentsMap? {
    // Legs with fewer than two points add no points, matching the hasRoute rule in the caller.
    val routePoints = legs.flatMap { leg -> if (leg.points.size >= 2) leg.points else emptyList() }
    // When route points exist the camera fits the route; otherwise it fits the plan's frame
    // points, both at 1080×1080.
    val fitted = if (routePoints.isNotEmpty()) {
        TiandituTiles.fitRoute(routePoints.map { TiandituPoint(it.latitude, it.longitude) }, 1080, 1080)
    } else {
        TiandituTiles.fitContent(plan.frame.map { TiandituPoint(it.latitude, it.longitude) }, 1080, 1080)
    }
    // The fitted camera and the override go to wishlistExportCamera; a null camera means no map.
    val camera = wishlistExportCamera(fitted, cameraOverride) ?: return null
    val bitmap = TiandituClient.stitch(
        TiandituKey.from(context),
        camera,
        1080,
        1080
    ) ?: return null
    // Pins, photos and legs are drawn onto the stitched bitmap, which is returned with the camera
    // it was made from.
    wishlistMomentsMarkMap(bitmap, camera, plan.photoPins, plan.otherPins, photos, legs)
    return StitchedMomentsMap(bitmap, camera)
}
