package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowBadgePolicy

// Top-level declarations of the history tab screen: the badge label drawn in a unified
// history row and small helpers that read and write the screen's state holders.

@Composable
private fun PublishHistoryUnifiedRowBadge(
    badge: PublishHistoryRowBadgePolicy.Badge
) {
    // Label text and colour both come from PublishHistoryRowBadgePolicy, so a new badge needs no
    // change here. The fixed 11sp size and 13sp line height replace labelSmall's values.
    Text(
        text = stringResource(PublishHistoryRowBadgePolicy.badgeLabelRes(badge)),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = PublishHistoryRowBadgePolicy.badgeContentColor(badge),
        style = MaterialTheme.typography.labelSmall.copy(
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 13.sp
        )
    )
}

/**
 * Reading value while composing subscribes the caller, so it recomposes when this state changes.
 */
private fun readUiState(state: State<PublishHistoryTabUiState>): PublishHistoryTabUiState = state.value

private fun readTextState(state: State<String>): String = state.value

private fun setPendingDeletion(
    state: MutableState<PublishHistoryPendingDeletion?>,
    deletion: PublishHistoryPendingDeletion?
) {
    // Passing null clears the pending deletion.
    state.value = deletion
}

private fun setKeyword(state: MutableState<String>, keyword: String) {
    state.value = keyword
}

private fun setSelectedIds(state: MutableState<Set<String>>, ids: Set<String>) {
    // Replaces the whole selection rather than adding to it.
    state.value = ids
}
