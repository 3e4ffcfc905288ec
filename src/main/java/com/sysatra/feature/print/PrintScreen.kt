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

/**
 * The order of this list sets the chip order, the index kept in selectedIndex, and which chip gets
 * the secondary colour below.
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
    // A single list state is handed to both the queue and the in-progress lists, so the scroll
    // gate watches whichever of the two is showing. The printed and external zones don't take it.
    val listState = rememberLazyListState()
    ObserveListScrollForPerformanceGate(listState)

    val zones = zoneLabels()
    // This index lives only in composition. When the screen leaves composition it starts again at
    // the first zone.
    var selectedIndex by remember {
        mutableIntStateOf(0)
    }
    // This keeps the index inside the list before zones[selectedIndex] below reads it. Writing the
    // state here makes the screen recompose at 0 instead of throwing.
    if (selectedIndex >= zones.size) selectedIndex = 0

    // Children of this Box stack in call order, so the overlays declared after the Column draw
    // above the zone content.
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

            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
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

            // While loading, the spinner replaces the whole zone area, but the title row and chips
            // stay usable.
            if (uiState.isLoading) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = SysaTraColors.primary)
                }
            } else {
                when (zones[selectedIndex].first) {
                    PrintZone.Queue -> {
                        PendingZone(
                            uiState.pendingBatches,
                            uiState.foldedQueueCount,
                            model::openOrderSheet,
                            listState,
                        )
                    }
                    PrintZone.InProgress -> {
                        InProgressZone(
                            uiState.inProgressOrders,
                            uiState.mockTitlesByOrder,
                            uiState.assetsById,
                            uiState.mockMediaIdsByOrder,
                            model::openOrderDetail,
                            listState,
                        )
                    }
                    PrintZone.Printed -> PrintedZone(uiState.printedPhotos)
                    PrintZone.External -> ExternalPrintZone(
                        uiState.externalPrints,
                        model::openExternalPrintMarkSheet,
                    )
                }
            }
        }

        // The sheets and history come last so they cover the zones. Order history is declared
        // after the external-print sheet, so it draws above it when both flags are set.
        PrintSheetOverlays(
            uiState = uiState,
            model = model,
        )

        if (uiState.showExternalPrintMarkSheet) {
            ExternalPrintMarkSheet(
                candidates = uiState.externalPrintMarkCandidates,
                onDismiss = model::dismissExternalPrintMarkSheet,
                onConfirm = model::markExternalPrint,
            )
        }

        if (uiState.showOrderHistory) {
            PrintOrderHistoryScreen(
                onBack = model::dismissOrderHistory,
                onOpen = model::openOrderFromHistory,
                model = model,
            )
        }
    }
}
