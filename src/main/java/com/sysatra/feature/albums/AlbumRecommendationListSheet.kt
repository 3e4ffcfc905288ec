/*
 * Shows AI album recommendations in a fully expanded modal bottom sheet: a header with a title and
 * a close button, a scrolling column of recommendation cards, and, when present, an undo bar for
 * the last dismissal. The caller owns the recommendation list, the undo entry and every action.
 * Dismissing a card only reports it through the callback, so the caller has to remove the item and
 * set or clear the undo value. Closing the sheet from the sheet itself, the button or an emptied
 * list all call onDismissSheet.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors

@Composable
fun AlbumRecommendationListSheet(
    recommendations: List<AIAlbumRecommendation>,
    mediaUriById: Map<Long, String>,
    selected: Boolean,
    undo: RecommendationDismissUndo?,
    onDismissSheet: () -> Unit,
    onDismissRecommendation: (
        AIAlbumRecommendation,
        com.sysatra.feature.albums.RecommendationDismissReason,
    ) -> Unit,
    onViewAndCreate: (AIAlbumRecommendation) -> Unit,
    onUndoDismiss: () -> Unit,
    onClearDismissUndo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With skipPartiallyExpanded set, the sheet has no half-height stop and opens straight to full
    // height.
    val shellState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Close the sheet once no recommendations are left.
    LaunchedEffect(recommendations.isEmpty()) {
        // The effect is keyed on the Boolean and not on the list, so it reruns only when emptiness
        // flips. Going from three items to two does nothing, while removing the last one closes
        // the sheet. An empty list on first composition closes it at once.
        if (recommendations.isEmpty()) onDismissSheet()
    }

    // onDismissRequest fires when the sheet itself is dismissed and uses the same callback as the
    // header button.
    ModalBottomSheet(
        onDismissRequest = onDismissSheet,
        sheetState = shellState,
        containerColor = SysaTraColors.background,
        modifier = modifier,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // SpaceBetween pins the title to the start and the close button to the end of the row.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(AlbumAIRecommendationHomeCopy.listNavRes()),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
                TextButton(onClick = onDismissSheet) {
                    Text(stringResource(com.sysatra.app.R.string.albums_ai_recommendation_list_dismiss))
                }
            }

            // This is a plain Column with verticalScroll rather than a lazy list, so every card is
            // composed at once however long the list is.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The selected flag is forwarded unchanged to each card as isIndexing.
                recommendations.forEach { recommendation ->
                    AIRecommendationCard(
                        recommendation = recommendation,
                        mediaUriById = mediaUriById,
                        isIndexing = selected,
                        onDismiss = onDismissRecommendation,
                        onViewAndCreate = onViewAndCreate,
                    )
                }
            }
            // The undo bar appears only while the caller supplies a non-null undo entry, and its
            // message comes from that entry's string resource.
            undo?.let {
                RecommendationDismissUndoBar(
                    message = stringResource(it.messageRes),
                    onUndo = onUndoDismiss,
                    onDismiss = onClearDismissUndo,
                )
            }
        }
    }
}
