/*
 * Shows a modal bottom sheet where the user reviews automatic photo-to-product matches, then
 * changes or clears the product for each photo and confirms the result. The sheet seeds a map from
 * photo ref to product name using ProductRecognitionPrefill.initialAssignments. Each row reads its
 * own entry and writes a replacement map back through onSelect. Both buttons pass the current map
 * and results to ProductRecognitionPrefill.bindings and hand the same list to different callbacks.
 * They stay disabled until at least one photo has a non-blank product.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.socialpublish.domain.ProductItem
import com.sysatra.feature.socialpublish.domain.ProductRecognitionCopy
import com.sysatra.feature.socialpublish.domain.ProductRecognitionPrefill
import com.sysatra.feature.socialpublish.domain.ProductRecognitionPrefill.ConfirmedPhotoBinding
import com.sysatra.feature.socialpublish.domain.ProductRecognitionPrefill.PhotoMatchResult

/**
 * Hosts the review sheet. imageUriForRef is called with each composed row's ref to get its
 * thumbnail, and the caller decides what dismissal and each confirmation do.
 */
@Composable
fun ProductRecognitionReviewSheet(
    results: List<PhotoMatchResult>,
    products: List<ProductItem>,
    imageUriForRef: (String) -> Uri?,
    onDismiss: () -> Unit,
    onConfirmSession: (List<ConfirmedPhotoBinding>) -> Unit,
    onConfirmBackfill: (List<ConfirmedPhotoBinding>) -> Unit,
) {
    // Keyed on results, so a new results list discards the user's edits and reseeds from
    // initialAssignments, while recompositions with the same list keep them. The map is always
    // replaced rather than mutated, so each write to value triggers recomposition.
    val assignments = remember(results) {
        mutableStateOf(ProductRecognitionPrefill.initialAssignments(results))
    }
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Blank names are dropped and repeats collapsed in first-seen order, so ["Tea", "", "Tea",
    // "Mug"] becomes ["Tea", "Mug"]. Every row's menu offers this same list.
    val productNames = products.map { it.name }.filter { it.isNotBlank() }.distinct()
    // Counts only non-null, non-blank entries, so a photo cleared through the menu stops counting.
    // This number gates both buttons and fills the backfill label.
    val assignedCount = assignments.value.values.count { !it.isNullOrBlank() }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(ProductRecognitionCopy.panelTitleRes()),
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )

            // The fixed 360dp height keeps a long list scrolling inside the sheet, so the buttons
            // below stay reachable.
            LazyColumn(
                modifier = Modifier.height(360.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Rows are keyed by ref, so each photo keeps its own row state, such as an open
                // menu, across list changes. LazyColumn requires distinct keys, so refs in results
                // must be unique. The index is 0-based and shown to the user as index + 1.
                itemsIndexed(results, key = { _, r -> r.ref }) { index, result ->
                    RecognitionResultRow(
                        index = index,
                        result = result,
                        selected = assignments.value[result.ref],
                        products = productNames,
                        uri = imageUriForRef(result.ref),
                        onSelect = { name ->
                            val next = assignments.value.toMutableMap()
                            next[result.ref] = name
                            assignments.value = next
                        },
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Bindings are built from the map as it stands at click time, so the latest menu
                // choices are included. This button routes them to onConfirmSession.
                SysaTraSecondaryOutlinedButton(
                    onClick = {
                        onConfirmSession(
                            ProductRecognitionPrefill.bindings(assignments.value, results),
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = assignedCount > 0,
                    48,
                ) { Text(stringResource(ProductRecognitionCopy.sessionConfirmRes())) }

                // Same bindings as the session button, sent to onConfirmBackfill instead. The
                // label is formatted with assignedCount, so three photos with two assigned show 2.
                SysaTraPrimaryButton(
                    onClick = {
                        onConfirmBackfill(
                            ProductRecognitionPrefill.bindings(assignments.value, results),
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = assignedCount > 0,
                    48,
                ) { Text(stringResource(ProductRecognitionCopy.confirmBackfillRes(), assignedCount)) }
            }
        }
    }
}

/**
 * Draws one photo's row: thumbnail, 1-based title, an auto-match badge and a selector menu. The
 * product choice lives in the parent's map and comes back through onSelect, while this row keeps
 * only whether its menu is open.
 */
@Composable
private fun RecognitionResultRow(
    index: Int,
    result: PhotoMatchResult,
    selected: String?,
    products: List<String>,
    uri: Uri?,
    onSelect: (String?) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Picks the top-scoring candidate, or null when matches is empty, which hides the badge. If
    // scores tie, maxByOrNull keeps the first one.
    val best = result.matches.maxByOrNull { it.score }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // When uri is null, only the tinted 64dp rounded box is shown.
        AsyncImage(
            model = uri,
            contentDescription = null,
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(SysaTraColors.border.copy(alpha = 0.35f)),
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = stringResource(ProductRecognitionCopy.photoTitleRes(), index + 1),
                color = SysaTraColors.textSecondary,
                fontSize = 13.sp,
            )
            // The badge shows only while the selection equals the top candidate's name. With best
            // "Mug" at score 0.9 and "Mug" selected, it shows the auto-matched text plus
            // scoreText(0.9). Choosing another product or clearing hides it, and choosing "Mug"
            // again brings it back.
            if (best != null && selected == best.name) {
                Text(
                    text = stringResource(ProductRecognitionCopy.autoMatchedRes()) +
                        " · " + ProductRecognitionCopy.scoreText(best.score),
                    color = SysaTraColors.primary,
                    fontSize = 11.sp,
                )
            }
            // The Box anchors the DropdownMenu to the selector row, so the menu opens at the
            // field.
            Box(contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, SysaTraColors.border, RoundedCornerShape(8.dp))
                        .clickable { expanded = true }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A null or blank selection shows the choose-product prompt in placeholder
                    // color. Any other value shows the name in primary text color.
                    Text(
                        text = selected?.ifBlank { null } ?: stringResource(ProductRecognitionCopy.chooseProductRes()),
                        modifier = Modifier.weight(1f),
                        color = if (!selected.isNullOrBlank()) SysaTraColors.textPrimary else SocialPublishFieldStyle.Placeholder,
                        fontSize = 13.sp,
                    )
                    Icon(
                        Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = SysaTraColors.textTertiary,
                    )
                }

                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    // This entry sends null, which drops the photo from assignedCount and makes
                    // the selector show the prompt again.
                    DropdownMenuItem(
                        text = { Text(stringResource(ProductRecognitionCopy.unmarkRes())) },
                        onClick = {
                            onSelect(null)
                            expanded = false
                        },
                    )
                    // Only the entry equal to the current selection gets the check icon. A
                    // selection that is not in products, such as a name filtered out as blank,
                    // marks no entry.
                    for (name in products) {
                        DropdownMenuItem(
                            text = {
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    if (selected == name) {
                                        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = SysaTraColors.primary)
                                    }
                                    Text(name)
                                }
                            },
                            onClick = {
                                onSelect(name)
                                expanded = false
                            },
                        )
                    }
                }
            }
        }
    }
}
