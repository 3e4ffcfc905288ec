package com.sysatra.feature.wishlist

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.feature.map.TiandituMap
import com.sysatra.feature.map.TiandituPoint
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.WishlistExportKind
import com.sysatra.feature.wishlist.domain.WishlistExportPlace
import com.sysatra.feature.wishlist.domain.WishlistPosterLeg
import com.sysatra.feature.wishlist.domain.WishlistPosterPlace
import com.sysatra.feature.wishlist.domain.WishlistPosterPoint
import com.sysatra.feature.wishlist.domain.WishlistRouteDrawPlan

/**
 * The poster or moments images of a wishlist (or of the places in [scope]), previewed full screen,
 * then saved to the gallery or shared.
 */
@Composable
fun WishlistExportPreviewDialog(
    detail: WishlistDetailDto,
    route: WishlistRouteDrawPlan?,
    scope: WishlistFilteredExportScope?,
    onDismiss: () -> Unit,
    viewModel: WishlistExportPreviewViewModel = hiltViewModel(),
) {
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val categoryLabel = wishlistCategoryLabel(WishlistCategory.fromWire(detail.category))
    val places = scope?.places ?: detail.places
    var kind by remember { mutableStateOf(WishlistExportKind.Poster) }
    var framing by remember { mutableStateOf(false) }
    LaunchedEffect(detail.id, kind) {
        viewModel.open(
            wishlistId = detail.id,
            title = detail.name,
            description = detail.description,
            filterCaption = scope?.caption,
            categoryLabel = categoryLabel,
            isPublic = detail.isPublic,
            routeEnabled = detail.isRouteEnabled,
            places = places.map { WishlistExportPlace(it.poiId, it.displayName, it.scope, it.cityQid, it.kind) },
            posterPlaces = places.mapIndexed { index, place ->
                WishlistPosterPlace(
                    place.poiId, place.displayName, place.scope, place.cityQid, place.kind, index,
                    place.points.firstOrNull()?.lat, place.points.firstOrNull()?.lng,
                )
            },
            routeLegs = route?.legs.orEmpty().map { leg ->
                WishlistPosterLeg(leg.points.map { WishlistPosterPoint(it.latitude, it.longitude) }, leg.fallback)
            },
            kind = kind,
        )
    }
    val saved = stringResource(R.string.wishlist_export_saved)
    val failed = stringResource(R.string.wishlist_export_failed)
    val shareTitle = stringResource(R.string.wishlist_export_share)
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val title = scope?.let { "${detail.name} · ${it.caption}" } ?: detail.name
        Scaffold(topBar = { WishlistBackBar(onDismiss, title = title) }, containerColor = SysaTraColors.background) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                Row {
                    WishlistExportKind.entries.forEach { option ->
                        FilterChip(
                            selected = kind == option,
                            onClick = { kind = option },
                            label = { Text(stringResource(if (option == WishlistExportKind.Poster) R.string.wishlist_export_poster else R.string.memoir_poster_mode_moments)) },
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
                Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    ui.cities.forEach { city ->
                        WishlistExportCityChip(city.name, picked = ui.pickingPoiId == city.poiId) {
                            viewModel.pick(if (ui.pickingPoiId == city.poiId) null else city.poiId)
                        }
                    }
                }
                ui.cities.firstOrNull { it.poiId == ui.pickingPoiId }?.let { city ->
                    TextButton(onClick = { viewModel.resetExports(city.poiId); viewModel.resetCover(city.poiId) }) {
                        Text(stringResource(R.string.wishlist_export_reset, city.name))
                    }
                    // The picked place's photos: a tap adds it to or drops it from the export, "Cover set" makes it the cover.
                    val resolution = city.resolution
                    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                        city.photos.forEach { photo ->
                            Column(modifier = Modifier.padding(start = 8.dp)) {
                                AsyncImage(
                                    model = photo.uri,
                                    contentDescription = photo.id,
                                    modifier = Modifier.size(64.dp)
                                        .border(2.dp, if (photo.id in resolution.exportIds) SysaTraColors.brandPrimary else SysaTraColors.border)
                                        .clickable { viewModel.togglePosterPhoto(city.poiId, photo.id) },
                                    contentScale = ContentScale.Crop,
                                )
                                TextButton(onClick = { viewModel.setCover(city.poiId, photo.id) }, enabled = resolution.coverId != photo.id) {
                                    Text(stringResource(R.string.wishlist_cover_set))
                                }
                            }
                        }
                    }
                }
                // The poster's map, framed by hand: each camera the map reports re-renders the poster with it.
                val camera = ui.mapCamera
                if (camera != null) {
                    Row {
                        TextButton(onClick = { framing = !framing }) { Text(stringResource(R.string.wishlist_export_map_frame)) }
                        TextButton(onClick = viewModel::resetMapFraming) { Text(stringResource(R.string.wishlist_export_map_reset)) }
                    }
                    if (framing) {
                        TiandituMap(
                            points = places.flatMap { place -> place.points.map { TiandituPoint(it.lat, it.lng) } },
                            modifier = Modifier.fillMaxWidth().height(200.dp),
                            camera = camera,
                            onCameraChange = viewModel::applyMapFraming,
                        )
                    }
                }
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    val preview = ui.preview
                    when {
                        ui.phase == WishlistExportPhase.Failed -> TextButton(onClick = WishlistExportRetry(viewModel)) {
                            Text(stringResource(R.string.wishlist_ai_retry))
                        }
                        preview == null || preview.isRecycled -> CircularProgressIndicator()
                        else -> Image(preview.asImageBitmap(), contentDescription = detail.name)
                    }
                }
                ui.notice?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp), color = SysaTraColors.textSecondary) }
                Row {
                    TextButton(onClick = { viewModel.save(context, saved, failed) }, enabled = ui.phase == WishlistExportPhase.Ready && !ui.saving) {
                        Text(stringResource(R.string.wishlist_save))
                    }
                    TextButton(onClick = { viewModel.share(context, shareTitle, failed) }, enabled = ui.phase == WishlistExportPhase.Ready) {
                        Text(shareTitle)
                    }
                }
            }
        }
    }
}

/** One place of the export, picked to adjust its photos. */
@Composable
private fun WishlistExportCityChip(name: String, picked: Boolean, onPick: () -> Unit) {
    FilterChip(selected = picked, onClick = onPick, label = { Text(name) }, modifier = Modifier.padding(start = 8.dp))
}
