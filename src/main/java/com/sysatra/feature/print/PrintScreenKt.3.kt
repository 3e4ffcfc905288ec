package com.sysatra.feature.print

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.components.SysaTraEmptyStateCard
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

/**
 * Section for photos marked as printed elsewhere: a count header, then either an empty state or a
 * grid.
 */
@Composable
private fun ExternalPrintZone(
    list: List<ExternalPrintItem>,
    onAdd: () -> Unit,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "外部打印",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Counts the whole list, so the number shown can exceed the 20 photos the grid below
            // displays.
            Text(
                "${list.size} 张",
                color = SysaTraColors.textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(12.dp))
        if (list.isEmpty()) {
            SysaTraEmptyStateCard(
                emoji = "🏷",
                title = "暂无外部打印标记",
                description = "在第三方冲印后可在此标记照片",
            )
            // The add button appears only in the empty state. Once any item exists, onAdd is not
            // offered from this section.
            SysaTraPrimaryButton(onClick = onAdd, modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                Text("📷  点此去标记外部照片")
            }
        } else {
            // Show at most 20 externally printed photos in the grid
            PrintedPhotoGrid(
                list.map {
                    // Copies only the four fields the grid uses. The first 20 entries in list
                    // order are kept.
                    PrintedPhotoItem(
                        mediaId = it.mediaId,
                        uri = it.uri,
                        printedAtMillis = it.printedAtMillis,
                        dateLabel = it.dateLabel,
                    )
                }.take(20),
            )
        }
    }
}
