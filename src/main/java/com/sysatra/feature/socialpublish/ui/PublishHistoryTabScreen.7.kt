package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowSnapshot
import com.sysatra.feature.socialpublish.domain.PublishTabSegment

// Swipe row that, in compact mode, draws a selection icon beside a unified row,
// and otherwise delegates to the swipe row body.
@Composable
private fun PublishHistorySwipeRow(
    snapshot: PublishHistoryRowSnapshot,
    segment: PublishTabSegment,
    isEditing: Boolean,
    isCompact: Boolean,
    isSelected: Boolean,
    label: String,
    onLabelChange: (String) -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    if (isCompact) {
        // The whole row is clickable, so tapping the icon or the padding runs the same onClick as
        // the inner row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Selection shows as a filled primary-tinted check versus an outlined tertiary circle.
            Icon(
                imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 16.dp)
                    .size(22.dp),
                tint = if (isSelected) SysaTraColors.primary else SysaTraColors.textTertiary,
            )
            // weight(1f) gives this row the width left after the icon's 38dp (16dp start padding
            // plus 22dp) and the Row's 8dp end padding.
            PublishHistoryUnifiedRow(
                snapshot,
                segment,
                false,
                false,
                onClick,
                Modifier.weight(1f),
            )
        }
    } else {
        // Only this branch receives the editing state, label, label callback and long-click
        // handler.
        PublishHistorySwipeRowBody(
            snapshot,
            segment,
            isEditing,
            label,
            onLabelChange,
            onClick,
            onLongClick,
        )
    }
}
