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

// Printed-photos zone: a header row with the count, then either an empty-state card or a grid of up to 20 photos.
@Composable
private fun PrintedZone(list: List<PrintedPhotoItem>) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("已打印", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The count uses the full list size, so with 35 printed photos the header reads "35 张"
            // even though the grid below shows only the first 20.
            Text("${list.size} 张", style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textTertiary)
        }
        Spacer(Modifier.height(12.dp))
        // PrintedPhotoGrid never receives an empty list, because an empty list shows the card
        // instead.
        if (list.isEmpty()) {
            SysaTraEmptyStateCard(
                icon = "✓",
                title = "暂无已打印记录",
                description = "订单完成后照片会显示在这里"
            )
        } else {
            // take(20) keeps list order and passes the whole list when it holds fewer than 20.
            PrintedPhotoGrid(list.take(20))
        }
    }
}
