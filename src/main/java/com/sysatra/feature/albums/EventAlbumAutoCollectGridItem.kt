package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.AlbumPickerGridSelectionChrome
import com.sysatra.feature.common.PhotoGridSelectionBadge
import com.sysatra.feature.shared.EventAlbumPreviewAsset

/**
 * Grid tile for the auto-collect preview. The caller owns both id sets; the tap and skip handlers
 * here remove an id from the other set, so an id never ends up selected and skipped from these
 * handlers.
 */
internal class EventAlbumAutoCollectGridItem(
        private val items: List<EventAlbumPreviewAsset>,
        private val selectedIds: MutableState<Set<String>>,
        private val skippedIds: MutableState<Set<String>>,
        private val isConfirming: MutableState<Boolean>,
        ) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid must be sized from this same list.
        val asset = items[index]
        val selected = asset.localAssetId in selectedIds.value
        val skipped = asset.localAssetId in skippedIds.value
        val tileShape = RoundedCornerShape(AlbumPickerGridSelectionChrome.cornerRadius)
        Box(
                modifier = Modifier
                        .aspectRatio(1f)
                        .clip(tileShape)
                        .border(
                                width = when {
                                    // Skipped is checked before selected, so skip styling wins if
                                    // an id is somehow in both sets.
                                    skipped -> 2.dp
                                    selected -> AlbumPickerGridSelectionChrome.selectedStrokeWidth
                                    else -> 0.dp
                                },
                                color = when {
                                    skipped -> Color(0xE6E53935)
                                    selected -> AlbumPickerGridSelectionChrome.selectedStrokeColor
                                    else -> Color.Transparent
                                },
                                shape = tileShape,
                        )
                        .clickable(
                                enabled = !isConfirming.value,
                                onClick = {
                                    // Toggle selection; selecting a tile also un-skips it
                                    if (asset.localAssetId in selectedIds.value) {
                                        // Deselecting does not mark the tile skipped; it returns
                                        // to the plain dimmed state.
                                        selectedIds.value = selectedIds.value - asset.localAssetId
                                    } else {
                                        selectedIds.value = selectedIds.value + asset.localAssetId
                                        // Set minus is a no-op when the id was not skipped.
                                        // Assigning a new set is what triggers recomposition.
                                        skippedIds.value = skippedIds.value - asset.localAssetId
                                    }
                                },
                        ),
        ) {
            val thumbContextLocal = LocalContext.current
            // Decodes at 512x512 px rather than full resolution; Crop then fills the square tile.
            val thumbModel = ImageRequest.Builder(thumbContextLocal)
                    .data(asset.uri)
                    .size(512, 512)
                    .crossfade(true)
                    .build()
            AsyncImage(
                    model = thumbModel,
                    contentDescription = null,
                    modifier = Modifier
                            .fillMaxSize()
                            .background(SysaTraColors.Border.copy(alpha = 0.45f)),
                    contentScale = ContentScale.Crop,
            )
            // Dim layer drawn over the image: skipped 0.45, selected 0.12, otherwise the shared
            // unselected alpha.
            Box(
                    modifier = Modifier
                            .fillMaxSize()
                            .background(
                                    when {
                                        skipped -> Color.Black.copy(alpha = 0.45f)
                                        selected -> Color.Black.copy(alpha = 0.12f)
                                        else -> Color.Black.copy(
                                                alpha = AlbumPickerGridSelectionChrome.unselectedDimAlpha,
                                        )
                                    },
                            ),
            )
            // A skipped tile shows no skip chip, so tapping the tile, which selects it, is the
            // only way to un-skip.
            if (skipped) {
                Icon(
                        imageVector = Icons.Outlined.Block,
                        contentDescription = null,
                        modifier = Modifier.align(Alignment.Center).size(26.dp),
                        tint = Color.White.copy(alpha = 0.92f),
                )
            } else {
                // Skipping also deselects. Both this chip and the tile tap are disabled while
                // confirming, so the sets stay fixed.
                EventAlbumPreviewSkipChip(
                        enabled = !isConfirming.value,
                        onClick = {
                            skippedIds.value = skippedIds.value + asset.localAssetId
                            selectedIds.value = selectedIds.value - asset.localAssetId
                        },
                        modifier = Modifier.align(Alignment.TopStart).padding(6.dp),
                )
            }
            // The check badge is hidden on a skipped tile even if its id is still in selectedIds.
            PhotoGridSelectionBadge(
                    selected = selected && !skipped,
                    modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(AlbumPickerGridSelectionChrome.badgeInset),
                    badgeSide = AlbumPickerGridSelectionChrome.badgeSide,
            )
        }
    }
}
