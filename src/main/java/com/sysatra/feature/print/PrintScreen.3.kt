package com.sysatra.feature.print

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.design.components.SysaTraEmptyStateCard
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.PrintOrderDto
import com.sysatra.feature.common.PhotoGridThumbnail

@Composable
private fun buildPrintBatchCardTitle(batch: PrintBatch) {
    Text("提交打印 · ${batch.count} 张")
}

@Composable
private fun BatchPhotoStrip(
    uris: List<String>,
    totalImages: Int,
    /** Number of cells in the row; unused cells are filled with spacers. */
    slots: Int = 4,
) {
    val shown = uris.take(slots)
    // This counts every image without a thumbnail here, including ones with no URI in the list. A
    // value of zero or less adds no overflow tile.
    val extra = totalImages - shown.size
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        shown.forEach { uri ->
            PhotoGridThumbnail(
                uri,
                null,
                Modifier.weight(1f).aspectRatio(1f),
                200,
            )
        }
        if (extra > 0) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .background(SysaTraColors.border.copy(alpha = 0.4f), RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text("+$extra", color = SysaTraColors.textSecondary, fontSize = 12.sp)
            }
        }
        // Spacers pad the row so each cell keeps a 1/slots share of the width. For example, slots
        // 4 with two URIs and totalImages 5 gives two thumbnails, a "+3" tile and one spacer.
        // maxOf keeps the count from going negative when the thumbnails fill every slot and an
        // overflow tile is added.
        repeat(maxOf(slots - shown.size - (if (extra > 0) 1 else 0), 0)) {
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun InProgressZone(
    orders: List<PrintOrderDto>,
    orderThumbLabels: Map<String, String>,
    assets: Map<Long, LocalAssetGridProjection>,
    orderAssetIds: Map<String, List<Long>>,
    onOrderClick: (PrintOrderDto) -> Unit,
    listState: LazyListState,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "进行中",
            modifier = Modifier.padding(16.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        if (orders.isEmpty()) {
            SysaTraEmptyStateCard("🖨", "暂无进行中的订单", "提交冲印订单后会显示在这里", Modifier.padding(top = 16.dp))
        } else {
            // The caller supplies the scroll state, so the caller owns the list position.
            LazyColumn(
                modifier = Modifier.padding(horizontal = 16.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The rows are built by the helper, which receives this LazyListScope as an
                // argument.
                inProgressZoneItems(orders, orderThumbLabels, orderAssetIds, onOrderClick, assets, this)
            }
        }
    }
}
