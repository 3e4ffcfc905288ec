/*
 * Draws the header cards for a wishlist route. The hero card is built from a full detail. The seed
 * card is built from a summary. Each card shows a 160dp map, or a placeholder plate of the same
 * size, then the name, an optional owner, an expandable description and a meta line. The hero card
 * uses the given draw plan, or a straight plan built from the places when none is given. Stop
 * photos are decoded off the main thread and keyed by place id, then drawn on the markers. Tapping
 * the small map opens a full-screen dialog. There, tapping a marker selects a stop and shows a
 * peek card that can ask the caller to reveal that stop in the list.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.sysatra.core.common.Config
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.feature.map.TiandituMap
import com.sysatra.feature.map.TiandituMarker
import com.sysatra.feature.map.TiandituPoint
import com.sysatra.feature.map.TiandituPolyline
import com.sysatra.feature.map.TiandituTiles
import com.sysatra.feature.wishlist.domain.WishlistRouteDrawPlan
import com.sysatra.feature.wishlist.domain.WishlistRouteKindLabel
import com.sysatra.feature.wishlist.domain.wishlistDetailMeta
import com.sysatra.feature.wishlist.domain.wishlistDistanceAmount
import com.sysatra.feature.wishlist.domain.wishlistPlaceOnRoute
import com.sysatra.feature.wishlist.domain.wishlistRouteCanLocate
import com.sysatra.feature.wishlist.domain.wishlistRouteKindLabel
import com.sysatra.feature.wishlist.domain.wishlistRouteSelectionAfterTap
import com.sysatra.feature.wishlist.domain.wishlistRouteStraightPlan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 路线顶部卡片：地图 + 标题/描述/统计。 */
@Composable
fun WishlistRouteHeroCard(
    detail: WishlistDetailDto,
    plan: WishlistRouteDrawPlan?,
    photoUris: Map<String, String>,
    visiblePlaceIds: Set<String>,
    highlightedPlaceIds: Set<String> = emptySet(),
    showOwner: Boolean,
    onRevealStop: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is captured here so the photo-decoding effect can open content streams through
    // its content resolver.
    val context = LocalContext.current
    // This state is keyed on photoUris, so a new map of URIs resets it to empty. Markers draw
    // without photos until the effect below has finished decoding again.
    var photos by remember(photoUris) { mutableStateOf<Map<String, ImageBitmap>>(emptyMap()) }
    // This uses plain remember, so the full-screen dialog is not restored after the activity is
    // recreated; only the description flags survive that.
    var showFullMap by remember { mutableStateOf(false) }
    // The key is the wishlist id plus the description. Opening another wishlist, or editing the
    // description, starts the text collapsed again.
    var descriptionExpanded by rememberSaveable(detail.id, detail.description) { mutableStateOf(false) }
    // This flag latches to true once the description reports, through onCanExpand, that it
    // overflows. Nothing resets it until the keys change.
    var descriptionMoreShown by rememberSaveable(detail.id, detail.description) { mutableStateOf(false) }
    val description = detail.description.trim()
    // An explicit plan wins. The straight fallback can itself be null, and then the card shows the
    // placeholder plate and no full map.
    val drawPlan = plan ?: wishlistRouteStraightPlan(detail.places)

    // The effect restarts, and cancels the previous decode, whenever photoUris changes. Any URI
    // whose decode yields null is dropped, so that stop gets a plain 28dp marker.
    LaunchedEffect(photoUris) {
        photos = photoUris.mapNotNull { (id, uri) ->
            decodeRoutePhoto(context, uri)?.let { id to it }
        }.toMap()
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RouteCorner)
            .background(SysaTraColors.surface),
    ) {
        // The map is drawn only when there is a plan to draw.
        if (drawPlan != null) {
            Box(contentAlignment = Alignment.TopStart) {
                // The preview passes no tap handler. A click anywhere on it goes through the
                // modifier and opens the full map instead.
                WishlistRouteMap(
                    plan = drawPlan,
                    photos = photos,
                    interactive = false,
                    onStopTap = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .clip(MapCorner)
                        .background(SysaTraColors.background)
                        .clickable { showFullMap = true },
                    highlightedIds = highlightedPlaceIds,
                )
                // The expand icon sits over the map's top-right corner and triggers the same
                // action, so it gives the same result as tapping the map.
                Icon(
                    imageVector = Icons.Outlined.OpenInFull,
                    contentDescription = stringResource(R.string.wishlist_route_full_map),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(SysaTraColors.surface.copy(alpha = 0.7f))
                        .clickable { showFullMap = true }
                        .padding(6.dp),
                    tint = SysaTraColors.textPrimary,
                )
            }
        } else {
            // With no plan, this keeps the card height the same as a card with a map.
            WishlistRouteMapPlate()
        }

        // The name always shows, clipped to two lines. The owner line needs both the showOwner
        // flag and a non-blank name.
        Column(modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)) {
            Text(
                text = detail.name,
                color = SysaTraColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (showOwner && detail.ownerName.isNotBlank()) {
                Text(
                    text = detail.ownerName,
                    modifier = Modifier.padding(top = 4.dp),
                    color = SysaTraColors.textTertiary,
                    fontSize = 12.sp,
                )
            }
        }

        // The description is trimmed before this check, so text made only of whitespace shows
        // nothing.
        if (description.isNotEmpty()) {
            WishlistExpandableDescription(
                text = description,
                expanded = descriptionExpanded,
                canExpand = descriptionMoreShown,
                onCanExpand = { descriptionMoreShown = true },
                onExpandedChange = { descriptionExpanded = it },
                modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
            )
        }

        // The stop count comes from the stops of whichever plan is drawn. Only without any plan
        // does it count the places that pass wishlistPlaceOnRoute. Distance is read from the
        // passed plan only, so the straight fallback shows no distance.
        RouteMetaLine(
            stopCount = drawPlan?.stops?.count() ?: detail.places.count { wishlistPlaceOnRoute(it) },
            followCount = detail.followCount,
            viewCount = detail.viewCount,
            routeKind = detail.routeKind.orEmpty(),
            distanceMeters = plan?.distanceMeters,
        )
    }

    // The dialog depends on both conditions. If the plan turns null while the dialog is open, it
    // disappears, but showFullMap stays true.
    if (drawPlan != null && showFullMap) {
        // Names and addresses are rebuilt as maps keyed by place id. takeIf with orEmpty turns
        // blank parts into empty strings, so each ifBlank moves on to the next part. For example,
        // a blank city with province "Zhejiang" gives "Zhejiang". Revealing a stop closes the
        // dialog before it calls the caller.
        WishlistRouteFullMap(
            plan = drawPlan,
            photos = photos,
            highlightedIds = highlightedPlaceIds,
            names = detail.places.associate { it.id to it.displayName },
            // 地址回退顺序：城市 → 省份 → 国家 → 详细地址
            addresses = detail.places.associate { place ->
                place.id to place.city.takeIf(String::isNotBlank).orEmpty()
                    .ifBlank { place.province.takeIf(String::isNotBlank).orEmpty() }
                    .ifBlank { place.country.takeIf(String::isNotBlank).orEmpty() }
                    .ifBlank { place.address }
            },
            visibleIds = visiblePlaceIds,
            onRevealStop = { id ->
                showFullMap = false
                onRevealStop(id)
            },
            onDismiss = { showFullMap = false },
        )
    }
}

/**
 * Joins the available facts with " · " in a fixed order: stops, route kind, distance, followers,
 * views. Each part is left out when it has no value, and an empty list still takes up the padded
 * line.
 */
@Composable
private fun RouteMetaLine(
    stopCount: Int,
    followCount: Int,
    viewCount: Int,
    routeKind: String,
    distanceMeters: Int?,
) {
    // wishlistDetailMeta decides which counts get shown. The follow and view counts come back
    // nullable, and a null one is skipped below.
    val meta = wishlistDetailMeta(
        placeCount = stopCount,
        followCount = followCount,
        viewCount = viewCount,
    )
    // A kind that wishlistRouteKindLabel does not recognize maps to null and is left out. The when
    // must cover every label, so adding a label means adding a string here.
    val kindLabel = wishlistRouteKindLabel(routeKind)?.let { label ->
        when (label) {
            WishlistRouteKindLabel.Walk -> stringResource(R.string.wishlist_route_kind_walk)
            WishlistRouteKindLabel.Drive -> stringResource(R.string.wishlist_route_kind_drive)
        }
    }
    // wishlistDistanceAmount returns a unit flag and an amount. That picks a metres or kilometres
    // phrase, which is then wrapped in the route-distance string.
    val distanceLabel = distanceMeters?.let { meters ->
        val (isMeters, amount) = wishlistDistanceAmount(meters.toDouble())
        val nearby = stringResource(
            if (isMeters) R.string.wishlist_nearby_meters else R.string.wishlist_nearby_kilometers,
            amount,
        )
        stringResource(R.string.wishlist_route_distance, nearby)
    }
    val parts = buildList {
        // The stops part is shown only for a positive count, so a route with zero stops shows no
        // "0 stops".
        if (meta.placeCount > 0) add(stringResource(R.string.wishlist_route_stops, meta.placeCount))
        kindLabel?.let(::add)
        distanceLabel?.let(::add)
        meta.followCount?.let { add(stringResource(R.string.wishlist_detail_followers, it)) }
        meta.viewCount?.let { add(stringResource(R.string.wishlist_detail_views, it)) }
    }
    Text(
        text = parts.joinToString(" · "),
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 14.dp),
        color = SysaTraColors.textSecondary,
        fontSize = 12.sp,
    )
}

/**
 * Builds the lighter card from a summary. There are only preview coordinates, so there are no
 * markers, no photos, no distance and no full-screen map. Unlike the hero card, the name is hidden
 * when it is blank.
 */
@Composable
fun WishlistRouteSeedCard(
    summary: WishlistSummaryDto,
    showOwner: Boolean,
    modifier: Modifier = Modifier,
) {
    val description = summary.description.trim()
    // The key uses the trimmed description. Changes that only add or remove surrounding whitespace
    // keep the expanded state.
    var descriptionExpanded by rememberSaveable(summary.id, description) { mutableStateOf(false) }
    var descriptionMoreShown by rememberSaveable(summary.id, description) { mutableStateOf(false) }
    // The conversion to map points is cached until the preview list itself changes.
    val routePoints = remember(summary.routePreview) {
        summary.routePreview.map { TiandituPoint(latitude = it.lat, longitude = it.lng) }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RouteCorner)
            .background(SysaTraColors.surface),
    ) {
        // A line needs at least two points, so a preview with zero or one point falls back to the
        // plate.
        if (routePoints.size >= 2) {
            // The whole preview is drawn as one dashed 3dp line, the same style WishlistRouteMap
            // uses for fallback legs.
            TiandituMap(
                points = routePoints,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .clip(MapCorner)
                    .background(SysaTraColors.background),
                polylines = listOf(
                    TiandituPolyline(
                        points = routePoints,
                        dashed = true,
                        width = 3.dp,
                    ),
                ),
                interactive = false,
                style = Config.MemoirTiandituStyle.Vector,
                fit = TiandituTiles::fitRoute,
            )
        } else {
            WishlistRouteMapPlate()
        }

        Column(modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)) {
            if (summary.name.isNotBlank()) {
                Text(
                    text = summary.name,
                    color = SysaTraColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (showOwner && summary.ownerName.isNotBlank()) {
                Text(
                    text = summary.ownerName,
                    modifier = Modifier.padding(top = 4.dp),
                    color = SysaTraColors.textTertiary,
                    fontSize = 12.sp,
                )
            }
        }

        if (description.isNotEmpty()) {
            WishlistExpandableDescription(
                text = description,
                expanded = descriptionExpanded,
                canExpand = descriptionMoreShown,
                onCanExpand = { descriptionMoreShown = true },
                onExpandedChange = { descriptionExpanded = it },
                modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
            )
        }

        // A summary carries its own stop count and has no distance, so null hides that part.
        RouteMetaLine(
            stopCount = summary.routeStopCount,
            followCount = summary.followCount,
            viewCount = summary.viewCount,
            routeKind = summary.routeKind.orEmpty(),
            distanceMeters = null,
        )
    }
}

/**
 * Same height, clip and background as the map, so swapping between them does not shift the card
 * layout.
 */
@Composable
private fun WishlistRouteMapPlate() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp)
            .clip(MapCorner)
            .background(SysaTraColors.background),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Outlined.Place,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = SysaTraColors.textTertiary,
        )
    }
}

/**
 * Turns a draw plan into map layers: one marker per stop and one polyline per leg. The map is
 * framed over both stops and leg points. Photo markers grow from 28dp to 44dp, and stops in
 * highlightedIds are drawn as visited.
 */
@Composable
fun WishlistRouteMap(
    plan: WishlistRouteDrawPlan,
    photos: Map<String, ImageBitmap>,
    interactive: Boolean,
    onStopTap: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
    highlightedIds: Set<String> = emptySet(),
) {
    val stops = plan.stops
    val markers = stops.map { stop ->
        val photo = photos[stop.placeId]
        TiandituMarker(
            id = stop.placeId,
            latitude = stop.latitude,
            longitude = stop.longitude,
            number = stop.number,
            photo = photo,
            diameter = if (photo != null) 44.dp else 28.dp,
            visited = highlightedIds.contains(stop.placeId),
        )
    }
    // Fallback legs are dashed and thinner at 3dp. Legs that are not fallbacks are solid at 4dp.
    val polylines = plan.legs.map { leg ->
        TiandituPolyline(
            points = leg.points.map { TiandituPoint(latitude = it.latitude, longitude = it.longitude) },
            dashed = leg.fallback,
            width = if (leg.fallback) 3.dp else 4.dp,
        )
    }
    // Leg points are added to the stop positions, so a leg that swings outside the stops is still
    // inside the fitted view.
    val boundsPoints =
        stops.map { TiandituPoint(latitude = it.latitude, longitude = it.longitude) } +
            plan.legs.flatMap { leg ->
                leg.points.map { TiandituPoint(latitude = it.latitude, longitude = it.longitude) }
            }
    // Marker clicks pass the stop's place id to onStopTap. When it is null, as in the preview,
    // nothing handles marker taps.
    TiandituMap(
        points = boundsPoints,
        modifier = modifier,
        markers = markers,
        polylines = polylines,
        interactive = interactive,
        onMarkerClick = onStopTap,
        style = Config.MemoirTiandituStyle.Vector,
        fit = TiandituTiles::fitRoute,
    )
}

/**
 * Shows the route full screen in a dialog. The selected stop lives only while the dialog is shown,
 * so reopening it starts with nothing selected.
 */
@Composable
private fun WishlistRouteFullMap(
    plan: WishlistRouteDrawPlan,
    photos: Map<String, ImageBitmap>,
    highlightedIds: Set<String>,
    names: Map<String, String>,
    addresses: Map<String, String>,
    visibleIds: Set<String>,
    onRevealStop: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every marker tap goes through wishlistRouteSelectionAfterTap with the current selection.
    // That function decides the next selected id, which may be null.
    var selectedId by remember { mutableStateOf<String?>(null) }

    // Turning off the platform default width lets the Surface fill the whole screen instead of a
    // narrow centred dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = SysaTraColors.background,
        ) {
            // Status-bar padding keeps the map and the close button below the status bar.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding(),
                contentAlignment = Alignment.TopStart,
            ) {
                WishlistRouteMap(
                    plan = plan,
                    photos = photos,
                    interactive = true,
                    onStopTap = { id ->
                        selectedId = wishlistRouteSelectionAfterTap(selectedId, id)
                    },
                    modifier = Modifier.fillMaxSize(),
                    highlightedIds = highlightedIds,
                )
                // The 44dp circular close button is drawn after the map, so it sits above it and
                // takes touches first.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 8.dp, end = 12.dp)
                        .size(44.dp)
                        .shadow(6.dp, CircleShape)
                        .clip(CircleShape)
                        .background(SysaTraColors.surface)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = stringResource(R.string.wishlist_close),
                        modifier = Modifier.size(20.dp),
                        tint = SysaTraColors.textPrimary,
                    )
                }
                // Missing names or addresses become empty strings. An id that is not among the
                // stops gives a null number, which hides the badge. The list button appears only
                // when wishlistRouteCanLocate accepts the id against visibleIds.
                selectedId?.let { id ->
                    WishlistRouteStopPeekCard(
                        name = names[id].orEmpty(),
                        address = addresses[id].orEmpty(),
                        number = plan.stops.firstOrNull { it.placeId == id }?.number,
                        canShowInList = wishlistRouteCanLocate(id, visibleIds),
                        onShowInList = { onRevealStop(id) },
                        onClose = { selectedId = null },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(
                                start = 16.dp,
                                end = 16.dp,
                                bottom = routeFullMapBottomInset(),
                            ),
                    )
                }
            }
        }
    }
}

/**
 * The bottom gap is the navigation-bar inset, raised to at least 48dp, plus 12dp. A 24dp gesture
 * bar gives 60dp, and a 56dp button bar gives 68dp.
 */
@Composable
private fun routeFullMapBottomInset() =
    (WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()).coerceAtLeast(48.dp) + 12.dp

/**
 * The peek card is a row: an optional number badge, a weighted text column, an optional list
 * button and a close button. The weight lets the text column take only the leftover width, so the
 * buttons stay visible when names are long.
 */
@Composable
private fun WishlistRouteStopPeekCard(
    name: String,
    address: String,
    number: Int?,
    canShowInList: Boolean,
    onShowInList: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(8.dp, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(SysaTraColors.surface)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (number != null) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(SysaTraColors.primary),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = number.toString(),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = name,
                color = SysaTraColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The address is limited to one line and only appears when it is not blank.
            if (address.isNotBlank()) {
                Text(
                    text = address,
                    color = SysaTraColors.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (canShowInList) {
            Text(
                text = stringResource(R.string.wishlist_route_show_in_list),
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(SysaTraColors.primary)
                    .clickable(onClick = onShowInList)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = stringResource(R.string.wishlist_close),
                modifier = Modifier.size(14.dp),
                tint = SysaTraColors.textSecondary,
            )
        }
    }
}

/** 先读取尺寸，再按 2 的幂下采样到最长边不超过 176 像素后解码。 */
private suspend fun decodeRoutePhoto(context: Context, uri: String): ImageBitmap? =
    withContext(Dispatchers.IO) {
        // runCatching turns any failure, such as an unparseable URI, a missing provider or a
        // refused permission, into a null photo.
        runCatching {
            val parsed = Uri.parse(uri)
            // The first pass reads only the dimensions. The stream is opened a second time because
            // this pass consumes the first one.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(parsed)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
            }
            // If the dimensions could not be read, maxSide is not positive, so the sample stays at
            // 1 and the second open decides the result.
            var sample = 1
            val maxSide = maxOf(bounds.outWidth, bounds.outHeight)
            // The sample size doubles until the longest side fits. For 4000x3000 it goes 1, 2, 4,
            // 8, 16, 32: 4000/16 is 250, still above 176, and 4000/32 is 125, so it stops at 32.
            while (maxSide / sample > 176) {
                sample *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            // A null stream, or a bitmap that cannot be decoded, produces null. That photo is then
            // dropped by the caller's mapNotNull.
            context.contentResolver.openInputStream(parsed)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }?.asImageBitmap()
        }.getOrNull()
    }

/**
 * Cards use a 16dp corner radius, and the map area inside them uses a smaller 12dp radius.
 */
private val RouteCorner = RoundedCornerShape(16.dp)
private val MapCorner = RoundedCornerShape(12.dp)
