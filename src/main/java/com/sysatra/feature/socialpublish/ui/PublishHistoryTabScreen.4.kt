package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy

// Toolbar actions of the publish history tab: a single text action while editing,
// otherwise two icon buttons plus an optional text action.
@Composable
private fun PublishTabToolbarActions(
    isEditing: Boolean,
    showExtraAction: Boolean,
    onFirstIconClick: () -> Unit,
    onSecondIconClick: () -> Unit,
    onTextAction: () -> Unit,
) {
    // RoundedCornerShape(50) is a 50% corner radius, which gives a pill outline at any height.
    Surface(
        shape = RoundedCornerShape(50),
        color = SysaTraColors.primarySubtle.copy(alpha = 0.55f),
    ) {
        // onTextAction serves as "cancel" while editing and as "select" otherwise, so its handler
        // has to branch on the same editing state.
        if (isEditing) {
            TextButton(onClick = onTextAction) {
                Text(
                    text = stringResource(R.string.social_publish_cancel),
                    color = SysaTraColors.primary,
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onFirstIconClick, modifier = Modifier.size(40.dp)) {
                    Icon(
                        imageVector = Icons.Rounded.Search,
                        contentDescription = stringResource(R.string.social_publish_search),
                        tint = SysaTraColors.primary,
                    )
                }
                IconButton(onClick = onSecondIconClick, modifier = Modifier.size(40.dp)) {
                    Icon(
                        imageVector = Icons.Rounded.DeleteOutline,
                        contentDescription = stringResource(R.string.social_publish_delete),
                        tint = SysaTraColors.primary,
                    )
                }
                if (showExtraAction) {
                    TextButton(onClick = onTextAction) {
                        Text(
                            text = stringResource(R.string.social_publish_select),
                            color = SysaTraColors.primary,
                        )
                    }
                }
            }
        }
    }
}

// Bottom bar shown while selecting history entries.
@Composable
private fun PublishHistorySelectionBottomBar(
    selectedCount: Int,
    totalCount: Int,
    onDeselectAll: () -> Unit,
    onActionClick: () -> Unit,
) {
    Surface(color = SysaTraColors.background, shadowElevation = 2.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // totalCount > 0 keeps an empty list on "select all", so 0 of 0 never reads as
            // everything selected; >= also treats a count above the total as all selected, e.g. 5
            // of 5 or 6 of 5 shows "deselect all".
            val allSelected = selectedCount >= totalCount && totalCount > 0
            // Both labels call the same onDeselectAll, so the caller must decide from its own
            // state whether to select or clear.
            TextButton(onClick = onDeselectAll) {
                Text(
                    text = if (allSelected) {
                        stringResource(R.string.social_publish_deselect_all)
                    } else {
                        stringResource(R.string.social_publish_select_all)
                    },
                    color = SysaTraColors.primary,
                )
            }
            // weight(1f) gives the count all the width left between the two buttons, so the
            // centred text sits between them.
            Text(
                text = PublishHistoryCopy.selectedCount(LocalContext.current.resources, selectedCount),
                modifier = Modifier.weight(1f),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
            // With nothing selected the button is disabled and its text drops to the secondary
            // colour instead of the error red.
            TextButton(onClick = onActionClick, enabled = selectedCount > 0) {
                Text(
                    text = PublishHistoryCopy.deleteAction(LocalContext.current.resources, selectedCount),
                    color = if (selectedCount > 0) SysaTraColors.error.copy(alpha = 0.85f) else SysaTraColors.textSecondary,
                )
            }
        }
    }
}
