/*
 * A bottom sheet for editing the representative photos of one city cluster. It keeps a local,
 * editable copy of `currentRefs` and a selected slot index. Tapping a thumbnail in the top row
 * moves the selection. Tapping a grid candidate rewrites the local copy through
 * `CityRepresentativeResolver.replacing`. Nothing reaches the caller until Save hands over the
 * edited list, or Reset or dismissal hands control back.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.database.MemoirThumbProjection
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.CityRepresentativeResolver
import com.sysatra.feature.socialpublish.memoir.domain.MemoryCityCluster
import com.sysatra.feature.socialpublish.ui.SocialHubUiSpec

/**
 * 城市编辑表：点选当前代表格位 → 候选池选照片替换。
 * 候选池来自该城市各 Visit 的 photoRefs；语义：先点代表格中要换的位置，再点候选。
 */
@Composable
fun CityRepresentativeEditSheet(
    cluster: MemoryCityCluster,
    thumbs: Map<String, MemoirThumbProjection>,
    currentRefs: List<String>,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
    onReset: () -> Unit,
) {
    // The state is keyed on the city and the incoming list, so a new cluster or a new
    // `currentRefs` from the caller discards unsaved edits and starts again from the caller's
    // list.
    val refs = remember(cluster.cityKey, currentRefs) { mutableStateOf(currentRefs) }
    // The selection starts at the first slot and is not keyed, so it keeps its index when the
    // cluster or `currentRefs` change.
    val selectedSlot = remember { mutableIntStateOf(0) }
    // This is recomputed on every recomposition. `distinct` keeps first occurrences in visit
    // order, so visits holding `[a, b]` and `[b, c]` give the candidates `[a, b, c]`.
    val candidates = cluster.visits.flatMap { it.photoRefs }.distinct()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = SysaTraColors.background,
    ) {
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
            Text(
                stringResource(R.string.memoir_timeline_city_edit),
                color = SysaTraColors.textPrimary,
                style = SocialHubUiSpec.heroTitleTextStyle,
            )
            Text(
                cluster.cityName,
                color = SysaTraColors.textSecondary,
                style = SocialHubUiSpec.bodyTextStyle,
                modifier = Modifier.padding(top = 4.dp),
            )
            Text(
                stringResource(R.string.memoir_timeline_city_edit_hint),
                color = SysaTraColors.textTertiary,
                style = SocialHubUiSpec.bodyTextStyle,
                modifier = Modifier.padding(bottom = 12.dp, top = 8.dp),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // There is one tappable thumbnail per current ref, in list order. A ref missing
                // from `thumbs` passes a null projection.
                refs.value.forEachIndexed { index, ledgerId ->
                    MemoirThumb(
                        projection = thumbs[ledgerId],
                        media = cluster.media(ledgerId),
                        size = 64.dp,
                        modifier = Modifier
                            .then(
                                if (index == selectedSlot.intValue) {
                                    Modifier.border(2.dp, SysaTraColors.primary, RoundedCornerShape(10.dp))
                                } else {
                                    Modifier
                                },
                            )
                            .clickable { selectedSlot.intValue = index },
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            Text(
                stringResource(R.string.memoir_timeline_city_candidates),
                color = SysaTraColors.textSecondary,
                style = SocialHubUiSpec.sectionLabelTextStyle,
            )
            Spacer(Modifier.height(8.dp))

            // The fixed 240.dp height bounds the lazy grid inside the `Column`, so many candidates
            // scroll within that area.
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.height(240.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each candidate writes into whichever slot is selected at click time. The
                // returned list replaces the state, which recomposes the representative row above.
                itemsIndexed(candidates) { _, ledgerId ->
                    MemoirThumb(
                        projection = thumbs[ledgerId],
                        media = cluster.media(ledgerId),
                        size = 72.dp,
                        onClick = {
                            refs.value = CityRepresentativeResolver.replacing(
                                refs = refs.value,
                                at = selectedSlot.intValue,
                                with = ledgerId,
                            )
                        },
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
            ) {
                // Reset only calls back and leaves the local `refs` untouched. The row changes
                // only if the caller then supplies a different `currentRefs`, which re-keys the
                // state.
                TextButton(onClick = onReset) {
                    Text(
                        stringResource(R.string.memoir_timeline_city_reset),
                        color = SysaTraColors.textSecondary,
                    )
                }
                // The weighted spacer takes the leftover width, placing Reset at the start and
                // Save at the end.
                Spacer(Modifier.weight(1f))
                // Save passes the current local list as it stands. Closing the sheet is left to
                // the caller, since this button does not call `onDismiss`.
                TextButton(onClick = { onSave(refs.value) }) {
                    Text(
                        stringResource(R.string.memoir_cover_pick_confirm),
                        color = SysaTraColors.primary,
                    )
                }
            }
        }
    }
}
