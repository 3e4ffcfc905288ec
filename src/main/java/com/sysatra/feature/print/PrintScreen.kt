/*
 * Renders the print tab from PrintViewModel's uiState, which is collected with lifecycle
 * awareness: a title bar with two icon buttons, a horizontally scrolling row of zone chips, and
 * the content of the chosen zone. The chosen chip index is the only local state. Every list, count
 * and sheet flag comes from the view model, and every user action goes back through its methods.
 * The outer Box stacks dialogs and full screens above the zone column, picked by activeSheet and
 * two separate flags. Pending batches show as cards with a photo strip, in-progress orders as
 * cards with a stage track, and printed or externally printed photos in a five-column grid.
 */
package com.sysatra.feature.print

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraCapsuleChip
import com.sysatra.core.design.components.SysaTraScreenTitle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.ObserveListScrollForPerformanceGate
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.design.components.SysaTraEmptyStateCard
import com.sysatra.core.model.PrintOrderDto
import com.sysatra.feature.common.PhotoGridThumbnail
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Surface
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.PrintOrderStage
import com.sysatra.core.model.PrintSizeOption

/**
 * The pair order sets both chip order and what each index means. selectedIndex indexes this list,
 * and PrintScreen gives index 1 (InProgress here) the secondary chip color, so reordering these
 * pairs moves that color to another zone.
 */
private fun zoneLabels(): List<Pair<PrintZone, String>> = listOf(
    PrintZone.Queue to "待打印",
    PrintZone.InProgress to "进行中",
    PrintZone.Printed to "已打印",
    PrintZone.External to "外部打印",
)

@Composable
fun PrintScreen(model: PrintViewModel = hiltViewModel()) {
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // One list state is handed to both the Queue and InProgress LazyColumns. Only one zone is
    // composed at a time, so switching between them reuses a single scroll position instead of
    // each keeping its own.
    val listState = rememberLazyListState()
    ObserveListScrollForPerformanceGate(listState)

    val zones = zoneLabels()
    // Held with remember, so the choice lasts across recompositions but is not saved when the
    // composition is recreated, and then it starts again at the first zone.
    var selectedIndex by remember {
        mutableIntStateOf(0)
    }
    // Keeps zones[selectedIndex] in bounds for the when below. With four zones, any index of 4 or
    // more snaps back to 0. Writing state here during composition schedules another recomposition
    // with the corrected value.
    if (selectedIndex >= zones.size) selectedIndex = 0

    // Children of a Box draw in order, so the overlays composed after the Column sit above the
    // zone content.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .background(SysaTraColors.background),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(end = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SysaTraScreenTitle("冲印")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(
                        onClick = model::openOrderHistory,
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_history_24),
                            contentDescription = "历史订单",
                            tint = SysaTraColors.onSurface,
                            modifier = Modifier.size(24.dp),
                        )
                    }
                    TextButton(
                        onClick = {
                            model.openOrderHistory()
                        },
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_shopping_cart_24),
                            contentDescription = "订单历史",
                            tint = SysaTraColors.onSurface,
                            modifier = Modifier.size(24.dp),
                        )
                    }
                }
            }

            // horizontalScroll lets the chip row run wider than the screen instead of squeezing
            // the four labels.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The zone half of each pair is ignored here. Only the position idx ties a chip to
                // the selection, and the zone is read back from zones at dispatch time.
                zones.forEachIndexed { idx, (_, label) ->
                    val selected = selectedIndex == idx
                    SysaTraCapsuleChip(
                        label = label,
                        selected = selected,
                        onClick = { selectedIndex = idx },
                        selectedColor =
                            if (idx == 1) {
                                SysaTraColors.secondary
                            } else {
                                SysaTraColors.primary
                            },
                    )
                }
            }

            // While loading, the spinner replaces the whole area under the chips, whichever zone
            // is selected. The chips stay tappable.
            if (uiState.isLoading) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = SysaTraColors.primary)
                }
            } else {
                // Dispatch is on the PrintZone value, so the branch each chip shows follows
                // zoneLabels, not the order of these cases.
                when (zones[selectedIndex].first) {
                    PrintZone.Queue -> {
                        // foldedQueueCount becomes PendingZone's photoCount and fills the header's
                        // photo total. The batch count shown beside it is taken from the list
                        // size.
                        PendingZone(
                            uiState.pendingBatches,
                            uiState.foldedQueueCount,
                            model::openOrderSheet,
                            listState,
                        )
                    }
                    PrintZone.InProgress -> {
                        // Arguments are positional. mockTitlesByOrder lands in orderThumbLabels
                        // and mockMediaIdsByOrder in orderAssetIds, so the order here must match
                        // InProgressZone's parameters.
                        InProgressZone(
                            uiState.inProgressOrders,
                            uiState.mockTitlesByOrder,
                            uiState.assetsById,
                            uiState.mockMediaIdsByOrder,
                            model::openOrderDetail,
                            listState,
                        )
                    }
                    // The printed zone builds a plain Column grid and does not take the shared
                    // list state.
                    PrintZone.Printed -> PrintedZone(uiState.printedPhotos)
                    // The external zone's add action opens the mark sheet, whose visibility the
                    // view model reports through showExternalPrintMarkSheet.
                    PrintZone.External -> ExternalPrintZone(
                        uiState.externalPrints,
                        model::openExternalPrintMarkSheet,
                    )
                }
            }
        }

        // Order, payment, placed and detail sheets are chosen in one place from activeSheet. The
        // mark sheet and order history below use their own flags, so they can be shown whatever
        // activeSheet holds.
        PrintSheetOverlays(
            state = uiState,
            model = model,
        )

        if (uiState.showExternalPrintMarkSheet) {
            ExternalPrintMarkSheet(
                candidates = uiState.externalPrintMarkCandidates,
                onDismiss = model::dismissExternalPrintMarkSheet,
                onConfirm = model::markExternalPrint,
            )
        }

        // Besides the two callbacks, the history screen gets the view model itself.
        if (uiState.showOrderHistory) {
            PrintOrderHistoryScreen(
                onDismiss = model::dismissOrderHistory,
                onOpenOrder = model::openOrderFromHistory,
                model = model,
            )
        }
    }
}

private fun currentIntValue(state: MutableIntState): Int = state.intValue

private fun PrintViewModel.refreshModel() {
    refresh()
}

private fun selectIndex(index: Int, state: MutableIntState) {
    state.intValue = index
}

// Each active sheet is shown as a full-width dialog above the print screen content.
@Composable
private fun PrintSheetOverlays(state: PrintUiState, model: PrintViewModel) {
    // usePlatformDefaultWidth = false lets each dialog's content set its own width rather than the
    // platform's default dialog width. One instance serves all four dialogs.
    val dialogProperties = DialogProperties(
        usePlatformDefaultWidth = false,
    )

    // Each dialog needs both its activeSheet value and its data. If activeSheet is Order but
    // selectedBatch is null, nothing is shown.
    if (state.activeSheet == PrintSheet.Order && state.selectedBatch != null) {
        Dialog(
            onDismissRequest = model::dismissSheets,
            properties = dialogProperties,
        ) {
            PrintOrderSheet(
                batch = state.selectedBatch,
                onDismiss = model::dismissSheets,
                onProceedToPayment = model::proceedToPayment,
            )
        }
    }

    // Dismissing the payment dialog by back press or an outside tap calls backToOrderSheet, not
    // dismissSheets, so the user goes back a step instead of leaving the whole flow.
    if (state.activeSheet == PrintSheet.Payment && state.paymentPayload != null) {
        Dialog(
            onDismissRequest = model::backToOrderSheet,
            properties = dialogProperties,
        ) {
            PrintPaymentSheet(
                payload = state.paymentPayload,
                address = state.paymentAddress,
                loading = state.isPaymentProcessing,
                onDismiss = model::backToOrderSheet,
                onPay = model::startMockPayment,
            )
        }
    }

    if (state.activeSheet == PrintSheet.Placed && state.placedOrder != null) {
        Dialog(
            onDismissRequest = model::dismissSheets,
            properties = dialogProperties,
        ) {
            PrintOrderPlacedScreen(
                order = state.placedOrder,
                count = state.paymentPayload?.photoCount ?: 0,
                onViewProgress = model::viewPlacedOrderProgress,
                onDone = model::dismissSheets,
            )
        }
    }

    if (state.activeSheet == PrintSheet.Detail && state.detailOrder != null) {
        Dialog(
            onDismissRequest = model::dismissSheets,
            properties = dialogProperties,
        ) {
            PrintOrderDetailScreen(
                order = state.detailOrder,
                title = state.mockTitlesByOrder[state.detailOrder.id] ?: "冲印订单",
                assetUris = model.assetUrisForOrder(state.detailOrder.id),
                cancelling = state.isCancellingOrder,
                onBack = model::dismissSheets,
                onCancel = { model.cancelDetailOrder() },
            )
        }
    }
}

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
    // Example with the default 4 slots: 6 uris and totalImages 9 give shown = 4 and extra = 5.
    // With 2 uris and totalImages 2 they give shown = 2 and extra = 0.
    val shown = uris.take(slots)
    // extra is measured against totalImages, not uris.size, so the "+n" tile can count images that
    // have no uri in the list.
    val extra = totalImages - shown.size
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each thumbnail takes an equal weighted share of the row and is kept square. The fourth
        // argument, 200, is the value PrintedPhotoGrid passes by name as cellSizePx.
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
        // Pads with spacers so the cells keep one width. With 2 shown and no extra: max(4 − 2 − 0,
        // 0) = 2 spacers. With 3 shown and extra 2: 4 − 3 − 1 = 0. With 4 shown and extra 5, the
        // count clamps to 0 and the row holds 5 cells.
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
        // An empty list shows the empty-state card and no LazyColumn, so the shared list state is
        // not attached in that case.
        if (orders.isEmpty()) {
            SysaTraEmptyStateCard("🖨", "暂无进行中的订单", "提交冲印订单后会显示在这里", Modifier.padding(top = 16.dp))
        } else {
            LazyColumn(
                modifier = Modifier.padding(horizontal = 16.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The LazyListScope receiver is passed in explicitly as this. The asset map moves
                // from fourth to fifth position to match inProgressZoneItems' parameter order.
                inProgressZoneItems(orders, orderThumbLabels, orderAssetIds, onOrderClick, assets, this)
            }
        }
    }
}

/** One row per in-progress order, keyed by order id. */
private fun inProgressZoneItems(
    orders: List<PrintOrderDto>,
    titlesByOrder: Map<String, String>,
    mediaIdsByOrder: Map<String, List<Long>>,
    onOpenOrder: (PrintOrderDto) -> Unit,
    assetsById: Map<Long, LocalAssetGridProjection>,
    scope: LazyListScope,
) {
    // Keying by id keeps each row's state with its order when the list changes. LazyColumn needs
    // unique keys, so two orders with the same id fail at runtime.
    scope.items(orders, key = { it.id }) { dto ->
        val title = titlesByOrder[dto.id] ?: "冲印订单"
        // Only the first media id of an order is used for the thumbnail. A missing mapping, an
        // empty list or an id absent from assetsById all give a null uri, and the card then draws
        // its placeholder box.
        val first = mediaIdsByOrder[dto.id]?.firstOrNull()
        val uri = first?.let { assetsById[it]?.uri }
        InProgressOrderCard(dto, uri, title, { onOpenOrder(dto) })
    }
}

@Composable
private fun PendingZone(
    list: List<PrintBatch>,
    photoCount: Int,
    onBatchClick: (PrintBatch) -> Unit,
    state: LazyListState,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("待打印", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Two separate figures: photoCount comes from the caller, and the batch count is
            // list.size.
            Text(
                "$photoCount 张 · ${list.size} 个批次",
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textTertiary,
            )
        }
        if (list.isEmpty()) {
            SysaTraEmptyStateCard(
                icon = "📥",
                title = "还没有待打印的照片",
                subtitle = "在照片或相册里点「准备打印」加入这里",
                modifier = Modifier.padding(top = 24.dp),
            )
        } else {
            LazyColumn(
                state = state,
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.padding(horizontal = 16.dp),
            ) {
                // Batches are keyed by id so each card keeps its identity when batches are added
                // or removed.
                items(list, key = { it.id }) { batch ->
                    PrintBatchCard(batch) { onBatchClick(batch) }
                }
            }
        }
    }
}

@Composable
private fun PrintBatchCard(
    batch: PrintBatch,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
        border = BorderStroke(1.dp, SysaTraColors.primary.copy(alpha = 0.5f)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("批次 ${batch.index} · ${batch.count} 张", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            // The strip gets the uris of batch.assets but batch.count as the total. When count is
            // larger than the uris shown, a "+n" tile appears.
            BatchPhotoStrip(batch.assets.map { it.uri }, batch.count)
            SysaTraPrimaryButton(onClick = onClick) {
                Text("打印 ${batch.count} 张")
            }
        }
    }
}

/** 进行中列表项 */
@Composable
private fun InProgressOrderCard(
    dto: PrintOrderDto,
    thumbnail: String?,
    headline: String,
    onClick: () -> Unit,
) {
    // A status that fromServerStatus does not recognize falls back to PaymentPending, so the pill
    // label and progress track still render.
    val stage = PrintOrderStage.fromServerStatus(dto.status) ?: PrintOrderStage.PaymentPending
    // An unknown SKU shows the raw sku string in place of a size title.
    val sizeTitle = PrintSizeOption.fromApiSku(dto.sku)?.title ?: dto.sku
    // The photo count is the number of fingerprint ids on the order, and an empty list shows 0.
    val photoCount = dto.fingerprintIds.size.takeIf { it > 0 } ?: 0

    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
        border = BorderStroke(1.dp, SysaTraColors.border),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a uri, a bordered square of the same 44 dp size keeps the text column
                // aligned with cards that have thumbnails.
                if (thumbnail != null) {
                    PhotoGridThumbnail(thumbnail, null, Modifier.height(44.dp).aspectRatio(1f), 132)
                } else {
                    Box(
                        Modifier.height(44.dp).aspectRatio(1f)
                            .background(SysaTraColors.border, RoundedCornerShape(6.dp)),
                    )
                }
                // weight(1f) gives the text column the width left between the thumbnail and the
                // status pill. The headline is cut to one line.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = headline,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Text(
                        text = "$photoCount 张 · $sizeTitle",
                        color = SysaTraColors.textSecondary,
                        fontSize = 11.sp,
                    )
                }
                // The pill always uses the partial status colors. Only its text follows the stage.
                Surface(
                    shape = RoundedCornerShape(percent = 50),
                    color = SysaTraColors.PrintStatus.partialBg,
                ) {
                    Text(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        text = stage.label,
                        color = SysaTraColors.PrintStatus.partialText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The track repeats the card's stage without step labels, since the pill already names
            // the stage.
            PrintProgressTrack(stage = stage, showLabels = false)
        }
    }
}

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
            // The header counts every item in the list, even when the grid below shows only the
            // first 20.
            Text(
                "${list.size} 张",
                color = SysaTraColors.textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The add button appears only in the empty case. Once any item exists, this zone offers no
        // button to open the mark sheet.
        if (list.isEmpty()) {
            SysaTraEmptyStateCard(
                emoji = "🏷",
                title = "暂无外部打印标记",
                description = "在第三方冲印后可在此标记照片",
            )
            SysaTraPrimaryButton(onClick = onAdd, modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                Text("📷  点此去标记外部照片")
            }
        } else {
            // Show at most 20 externally printed photos in the grid
            PrintedPhotoGrid(
                list.map {
                    // Each external item is turned into a PrintedPhotoItem so both zones share one
                    // grid. The mapping runs on the whole list before take(20) keeps the first 20
                    // in list order.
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
            // Like the external zone, the count covers the whole list while the grid shows at most
            // 20.
            Text("${list.size} 张", style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textTertiary)
        }
        Spacer(Modifier.height(12.dp))
        if (list.isEmpty()) {
            SysaTraEmptyStateCard(
                icon = "✓",
                title = "暂无已打印记录",
                description = "订单完成后照片会显示在这里"
            )
        } else {
            PrintedPhotoGrid(list.take(20))
        }
    }
}

@Composable
private fun PrintedPhotoGrid(photos: List<com.sysatra.feature.print.PrintedPhotoItem>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // chunked(5) makes rows of up to five. For example, 12 photos give rows of 5, 5 and 2.
        photos.chunked(5).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowItems.forEach { photo ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The thumbnail fills the square cell. The badge and date label are
                        // composed after it in the same Box, so they draw on top at their own
                        // corners.
                        PhotoGridThumbnail(
                            uri = photo.uri,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            cellSizePx = 160
                        )
                        // 인화 횟수 뱃지 (우하단)
                        Surface(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(3.dp),
                            shape = RoundedCornerShape(4.dp),
                            color = SysaTraColors.success
                        ) {
                            // A printCount of 1 or less shows a check mark. A count of 3 shows
                            // "×3".
                            val badgeText = if (photo.printCount > 1) "×${photo.printCount}" else "✓"
                            Text(
                                text = badgeText,
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                                color = SysaTraColors.surface,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // 날짜 라벨 (좌하단)
                        Text(
                            text = photo.dateLabel,
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(3.dp)
                                .background(
                                    color = SysaTraColors.textPrimary.copy(alpha = 0.65f),
                                    shape = RoundedCornerShape(3.dp)
                                )
                                .padding(horizontal = 3.dp, vertical = 1.dp),
                            color = SysaTraColors.surface,
                            fontSize = 8.sp
                        )
                    }
                }
                // 빈 슬롯 채우기
                repeat(5 - rowItems.size) {
                    // Pads a short last row with weighted spacers so its cells match the width of
                    // full rows. With 2 photos in a row, 3 spacers are added.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
