/*
 * Shows a dialog that loads candidate assets once, shows them as a grid of square thumbnails and
 * keeps a tapped selection that the confirm button hands to onConfirm. Two remembered states drive
 * it. candidates stays null until the suspend loader returns, and picked is the running selection.
 * Each cell click rebuilds picked, and that recomposition redraws every cell's dimming and
 * checkmark. Confirm is enabled only with at least one pick, and dismissing or cancelling just
 * calls onDismiss.
 */
package com.sysatra.feature.socialpublish.ui

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.design.components.SysaTraSelectionCheckmark

/**
 * Library photos not yet in the draft, up to [remainingSlots] picked at once; [onConfirm] gets
 * them in the order they were tapped.
 */
@Composable
internal fun SocialDraftAddPhotosSheet(
    loadCandidates: suspend () -> List<LocalAssetEntity>,
    remainingSlots: Int,
    onConfirm: (List<LocalAssetEntity>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Null means the loader has not returned yet. While null, the else branch draws an empty grid
    // rather than the empty-state text, so "still loading" and "nothing to add" look different.
    var candidates by remember { mutableStateOf<List<LocalAssetEntity>?>(null) }
    // A list rather than a set, so new picks are appended at the end and the tap order is kept.
    // Membership and removal use the assets' equality.
    var picked by remember { mutableStateOf(listOf<LocalAssetEntity>()) }
    // Keyed on Unit, so the loader runs once while the dialog stays in composition; recompositions
    // do not reload. The picks are held with remember, so they are lost if the dialog leaves
    // composition.
    LaunchedEffect(Unit) { candidates = loadCandidates() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(AddPhotosCopy.titleRes())) },
        text = {
            val list = candidates.orEmpty()
            if (candidates != null && list.isEmpty()) {
                // Reached only once loading has finished with an empty result.
                Text(
                    stringResource(AddPhotosCopy.emptyRes()),
                    modifier = Modifier.padding(vertical = AddPhotosLayout.EMPTY_VERTICAL_PADDING_DP.dp),
                )
            } else {
                // The grid's height is capped, so a long candidate list scrolls inside the dialog
                // instead of growing it.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(AddPhotosLayout.GRID_COLUMN_COUNT),
                    modifier = Modifier.heightIn(max = AddPhotosLayout.GRID_MAX_HEIGHT_DP.dp),
                    horizontalArrangement = Arrangement.spacedBy(AddPhotosLayout.GRID_SPACING_DP.dp),
                    verticalArrangement = Arrangement.spacedBy(AddPhotosLayout.GRID_SPACING_DP.dp),
                ) {
                    // mediaId is the lazy key, so it must be unique within the list; it keeps each
                    // cell tied to its asset when the list changes.
                    items(list, key = { it.mediaId }) { asset ->
                        val selected = asset in picked
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(AddPhotosLayout.CELL_CORNER_RADIUS_DP.dp))
                                .clickable {
                                    // A selected asset is removed. An unselected one is added only
                                    // while fewer than remainingSlots are picked, and otherwise
                                    // the tap changes nothing. With remainingSlots 3 and three
                                    // picks, a fourth tap is ignored until one is deselected. With
                                    // 0 or fewer slots nothing can be picked, so confirm stays
                                    // disabled.
                                    picked = when {
                                        selected -> picked - asset
                                        picked.size < remainingSlots -> picked + asset
                                        else -> picked
                                    }
                                },
                        ) {
                            // The stored URI string is parsed for the image loader. The alpha
                            // below dims a selected thumbnail by SELECTED_OVERLAY_ALPHA and leaves
                            // unselected ones fully opaque.
                            AsyncImage(
                                model = Uri.parse(asset.uri),
                                contentDescription = asset.mediaId.toString(),
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(1f)
                                    .alpha(if (selected) 1f - AddPhotosLayout.SELECTED_OVERLAY_ALPHA else 1f),
                            )
                            // Drawn over the thumbnail's top-end corner, so the checkmark shows on
                            // top of the cropped image.
                            SysaTraSelectionCheckmark(
                                selected = selected,
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(AddPhotosLayout.CHECKMARK_PADDING_DP.dp),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(picked) }, enabled = picked.isNotEmpty()) {
                // The label is built from the pick count by a plain function call rather than a
                // string resource lookup, so it changes with every tap.
                Text(AddPhotosCopy.confirm(picked.size))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(AddPhotosCopy.cancelRes())) }
        },
    )
}
