/*
 * Builds a four-tab print preparation screen: a photo grid, album printing, pending print batches
 * and a static guide. PrintScreen owns the UI state (tab, selection mode, selected keys, chosen
 * album, batch awaiting confirmation) and hands parts of it to the zone composables. User actions
 * leave through the callback parameters. Tapping a batch's print button sets batchToPrint, which
 * opens a confirm dialog. Confirming calls onPrepareSelected with that batch's assets and then
 * onRemovePendingBatch with its id. The file also holds a card for an in-progress server print
 * order and a zone listing externally printed photos.
 */
package com.sysatra.feature.print

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.database.LocalAlbumProjection
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.design.components.SysaTraEmptyStateCard
import com.sysatra.core.design.components.SysaTraInfoHintCard
import com.sysatra.core.design.components.SysaTraStatusPill
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.PrintOrderDto
import com.sysatra.core.model.PrintOrderStage
import com.sysatra.core.model.PrintSizeOption
import com.sysatra.feature.common.PhotoGridThumbnail

/**
 * Entry composable. photos go to the photo tab, libraryAlbums to the album tab and pendingBatches
 * to the pending tab. The print callbacks are forwarded to those zones or called from the confirm
 * dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrintScreen(
    photos: List<LocalAssetGridProjection>,
    pendingBatches: List<PrintBatch>,
    libraryAlbums: List<LocalAlbumProjection> = emptyList(),
    onPrepareCurrent: (List<LocalAssetGridProjection>) -> Unit,
    onPrepareSelected: (List<LocalAssetGridProjection>) -> Unit,
    onPrintSelectedAlbumId: (String) -> Unit,
    onRemovePendingBatch: (String) -> Unit,
) {
    // Saved across configuration changes. Values 0 to 3 follow the label order of the tab row
    // below.
    var tabIndex by rememberSaveable { mutableIntStateOf(0) }
    // Unlike tabIndex, selection mode and the selected keys use plain remember. They reset if the
    // screen is recreated.
    var selectMode by remember { mutableStateOf(false) }
    val selected = remember { mutableStateListOf<String>() }
    // The initial value is read only on first composition. If libraryAlbums arrives later or
    // changes, this id is not updated here, and currentAlbum below covers that gap.
    var selectedAlbumId by remember { mutableStateOf(libraryAlbums.firstOrNull()?.id) }
    // Non-null while a batch is awaiting confirmation. Setting it to null removes the dialog block
    // from composition.
    var batchToPrint by remember { mutableStateOf<PrintBatch?>(null) }
    var showGuide by rememberSaveable { mutableStateOf(false) }
    // The photo grid's scroll position is saved with LazyGridState.Saver, so it survives
    // recreation. The pending list's state is only remembered.
    val gridState = rememberSaveable(saver = LazyGridState.Saver) { LazyGridState() }
    val pendingState = rememberLazyListState()

    // Selection mode and the selected keys are always reset together. This runs from the Done
    // button and whenever a tab other than photos is chosen.
    fun exitSelect() {
        selectMode = false
        selected.clear()
    }

    // Falls back to the first album when no id was chosen or the chosen id is gone. For example,
    // albums [a, b] with selectedAlbumId "c" gives a. An empty album list gives null.
    val currentAlbum = libraryAlbums.find { it.id == selectedAlbumId } ?: libraryAlbums.firstOrNull()

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("准备打印") },
                actions = {
                    if (tabIndex == 0 && selectMode) {
                        // The Done action appears only on the photo tab while in selection mode.
                        TextButton(onClick = ::exitSelect) { Text("完成") }
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Leaving the photo tab clears any selection, so returning to it starts in normal
            // browsing mode.
            PrimaryTabRow(selectedTabIndex = tabIndex) {
                listOf("照片", "相册", "待打印", "引导").forEachIndexed { index, label ->
                    Tab(selected = tabIndex == index, onClick = {
                        tabIndex = index
                        if (index != 0) exitSelect()
                    }, text = { Text(label) })
                }
            }
            // Only the zone for the current tab is composed. Any other index shows nothing below
            // the tabs.
            when (tabIndex) {
                0 -> PhotosZone(
                    photos = photos,
                    selectMode = selectMode,
                    selected = selected,
                    gridState = gridState,
                    columns = GridCells.Adaptive(110.dp),
                    hapticFeedback = LocalHapticFeedback.current,
                    onSelectMode = { selectMode = it },
                    onPrepareCurrent = onPrepareCurrent,
                )
                1 -> AlbumPrintZone(
                    albums = libraryAlbums,
                    selectedAlbum = currentAlbum,
                    onSelectAlbum = { selectedAlbumId = it },
                    onPrintAlbum = onPrintSelectedAlbumId,
                )
                // Shows the total photo count across all batches, so batches of 3 and 5 show "8 张
                // · 2 个批次". Clicking a batch only records it for the dialog and does not print
                // yet.
                2 -> PendingZone(pendingBatches, pendingBatches.sumOf { batch -> batch.count }, { batchToPrint = it }, pendingState)
                3 -> PrintGuideZone()
            }
        }
    }

    // Hoisted confirm dialog
    batchToPrint?.let { batch ->
        var showConfirm by remember { mutableStateOf(true) }
        // showConfirm is remembered inside the let block, so it starts true each time a new batch
        // makes the block enter composition. Every exit path clears both it and batchToPrint. On
        // confirm the dialog state is cleared first, then the assets are sent, and only then is
        // the batch removed from the pending list.
        if (showConfirm) {
            AlertDialog(
                onDismissRequest = {
                    showConfirm = false
                    batchToPrint = null
                },
                title = { Text("打印到手机") },
                text = { Text("将 ${batch.count} 张照片发送到 SysaTra Link 远端流式打印") },
                confirmButton = {
                    SysaTraPrimaryButton(
                        onClick = {
                            showConfirm = false
                            batchToPrint = null
                            onPrepareSelected(batch.assets)
                            onRemovePendingBatch(batch.id)
                        },
                    ) { Text("确定打印") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showConfirm = false
                        batchToPrint = null
                    }) { Text("取消") }
                },
            )
        }
    }
}

/**
 * Static step-by-step hints with no state or callbacks.
 */
@Composable
private fun PrintGuideZone() {
    Column(
        Modifier
            .padding(20.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SysaTraInfoHintCard("① 准备 — 在照片或专辑中点「准备打印」，进入待打印管理")
        SysaTraInfoHintCard("② 批次 — 确认目标设备并创建打印批次记录")
        SysaTraInfoHintCard("③ 本机 Link — 通过 Link 发现页配对并建立定向分享")
        SysaTraInfoHintCard("④ 远端打印 — Link 主要用于把手机里的照片发送到自己的另一台设备流式打印")
        SysaTraStatusPill("SysaTra Link 适合发送到自己的设备；配对完成后会固定为定向分享")
    }
}

/**
 * photoCount is supplied by the caller rather than computed here. The header shows it next to the
 * number of batches in list.
 */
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
            Text(
                "$photoCount 张 · ${list.size} 个批次",
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textTertiary,
            )
        }
        // An empty list shows only the empty-state card. The header row above is always drawn.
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
                // Items are keyed by batch id so each card keeps its identity when a batch is
                // removed. Compose's lazy lists throw on duplicate keys, so batch ids must be
                // unique.
                items(list, key = { it.id }) { batch ->
                    PrintBatchCard(batch) { onBatchClick(batch) }
                }
            }
        }
    }
}

/**
 * Only the inner button triggers onClick. The card surface itself is not clickable.
 */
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
            // Receives only the asset uris plus the batch count.
            BatchPhotoStrip(batch.assets.map { it.uri }, batch.count)
            SysaTraPrimaryButton(onClick = onClick) {
                Text("打印 ${batch.count} 张")
            }
        }
    }
}

@Composable
private fun BatchPhotoStrip(
    list: List<String>,
    count: Int,
) {
}

/** 进行中列表项 */
@Composable
private fun InProgressOrderCard(
    dto: PrintOrderDto,
    thumbnail: String?,
    headline: String,
    onClick: () -> Unit,
) {
    // A server status that fromServerStatus does not recognise falls back to PaymentPending, so
    // the pill and progress track always have a stage.
    val stage = PrintOrderStage.fromServerStatus(dto.status) ?: PrintOrderStage.PaymentPending
    // Uses the raw sku text when it matches no known print size.
    val sizeTitle = PrintSizeOption.fromApiSku(dto.sku)?.title ?: dto.sku
    // The shown photo count is the number of fingerprint ids on the order.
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
                // The placeholder box has the same 44dp square size as the thumbnail, so the text
                // column starts at the same position either way.
                if (thumbnail != null) {
                    PhotoGridThumbnail(thumbnail, null, Modifier.height(44.dp).aspectRatio(1f), 132)
                } else {
                    Box(
                        Modifier.height(44.dp).aspectRatio(1f)
                            .background(SysaTraColors.border, RoundedCornerShape(6.dp)),
                    )
                }
                // Weight 1 gives this column all remaining width, which keeps the status pill at
                // the right edge. The one-line limit stops a long headline from growing the row.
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
                // The pill always uses the partial-status colours. Only its label changes with the
                // stage.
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
            // Compact progress track for the same stage as the pill, drawn without stage labels.
            PrintProgressTrack(currentStage = stage, showLabels = false)
        }
    }
}

/**
 * The header always shows the item count. The body is either an empty state with a button that
 * calls onAdd, or a photo grid built from list.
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
            // The add button is offered only while the list is empty. The grid branch has no way
            // to call onAdd.
            SysaTraPrimaryButton(onClick = onAdd, modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                Text("📷  点此去标记外部照片")
            }
        } else {
            // Show at most 20 externally printed photos in the grid
            PrintedPhotoGrid(
                list.map {
                    // The whole list is mapped before take(20) trims it, so the first 20 items in
                    // list order are the ones shown.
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
