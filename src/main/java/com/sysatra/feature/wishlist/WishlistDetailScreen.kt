package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraAssistChip
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.wishlistShowsContributeChip

/**
 * One wishlist: its description and places, with the add-place sheet. Loads [wishlistId] on
 * first composition; [onNavigateBack] leaves, as does deleting the wishlist.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WishlistDetailScreen(
    wishlistId: String,
    onNavigateBack: () -> Unit,
    viewModel: WishlistDetailViewModel = hiltViewModel(),
) {
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    var addingPlace by remember { mutableStateOf(false) }
    var contributing by remember { mutableStateOf<WishlistPlaceDto?>(null) }
    var exporting by remember { mutableStateOf(false) }
    LaunchedEffect(wishlistId) { viewModel.load(wishlistId) }
    LaunchedEffect(ui.deleted) { if (ui.deleted) onNavigateBack() }
    val detail = ui.detail
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.wishlist_back))
                    }
                },
                actions = {
                    if (detail != null) TextButton(onClick = { exporting = true }) { Text(stringResource(R.string.wishlist_export)) }
                },
            )
        },
        floatingActionButton = {
            if (detail != null) {
                FloatingActionButton(onClick = { addingPlace = true }) {
                    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.wishlist_add_place))
                }
            }
        },
    ) { padding ->
        if (detail == null) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (ui.loading) CircularProgressIndicator() else Text(ui.errorMessage.orEmpty(), color = SysaTraColors.error)
            }
            return@Scaffold
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (detail.description.isNotBlank()) {
                item(key = "description") {
                    Text(
                        detail.description,
                        modifier = Modifier.padding(16.dp),
                        color = SysaTraColors.textSecondary,
                    )
                }
            }
            ui.errorMessage?.let { message ->
                item(key = "error") {
                    Text(message, modifier = Modifier.padding(horizontal = 16.dp), color = SysaTraColors.error)
                }
            }
            if (detail.places.isEmpty()) {
                item(key = "empty") {
                    Text(
                        stringResource(R.string.wishlist_detail_empty_hint),
                        modifier = Modifier.padding(16.dp),
                        color = SysaTraColors.textSecondary,
                    )
                }
            }
            items(detail.places, key = { it.id }) { place ->
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(place.displayName, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val region = listOf(place.province, place.city).filter { it.isNotBlank() }.distinct().joinToString(" · ")
                    if (region.isNotEmpty()) Text(region, fontSize = 13.sp, color = SysaTraColors.textSecondary)
                    if (ui.visits[place.id]?.visited == true) {
                        Text(stringResource(R.string.wishlist_detail_visited), fontSize = 13.sp, color = SysaTraColors.brandPrimary)
                    }
                    if (wishlistShowsContributeChip(
                            isCollection = place.kind == "collection",
                            isCity = place.scope == "city",
                            contributionEligible = place.contributionEligible,
                            hasBoundPhoto = ui.visits[place.id]?.bound.orEmpty().isNotEmpty(),
                            myComment = place.myComment,
                            myRating = place.myRating,
                        )
                    ) {
                        SysaTraAssistChip(label = stringResource(R.string.wishlist_poi_rate_prompt), onClick = { contributing = place })
                    }
                }
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = SysaTraColors.border)
            }
        }
    }
    if (exporting && detail != null) {
        WishlistExportPreviewDialog(detail = detail, route = ui.route, scope = null, onDismiss = { exporting = false })
    }
    if (addingPlace) {
        WishlistAddPlaceSheet(viewModel = viewModel, onDismiss = { addingPlace = false })
    }
    contributing?.let { place ->
        WishlistContributionSheet(
            placeName = place.displayName,
            poiId = place.poiId,
            placeCategory = place.category,
            listCategory = detail?.category.orEmpty(),
            rating = place.myRating,
            existingComment = place.myComment,
            placeAddress = place.address,
            placeRegion = listOf(place.province, place.city).filter { it.isNotBlank() }.distinct().joinToString(" · "),
            placeSource = null,
            isEditable = true,
            bound = ui.visits[place.id]?.bound.orEmpty(),
            latitude = place.points.firstOrNull()?.lat,
            longitude = place.points.firstOrNull()?.lng,
            onSubmit = null,
            onSaved = viewModel::refresh,
            onDismiss = { contributing = null },
        )
    }
}
