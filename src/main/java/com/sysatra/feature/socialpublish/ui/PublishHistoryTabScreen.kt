package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraSpacings
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.PublishTabSegment

/**
 * Publish / History 页: segmented 切段 + 滑动删除 + long-press 多选 mode + 底栏批量删除。
 *
 * @param onNavigateToTimelinePick 跳转 TimelinePick 的 callback。
 * @param onNavigateToPersonas 跳转 Personas 的 callback。
 * @param onOpenShortPostDetail short post round 行点击 callback。
 * @param onOpenLongformDraft longform run 行点击 callback。
 * @param onNavigateToDraftEditor LocalDraft 行点击 callback。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishHistoryTabScreen(
    onNavigateToTimelinePick: () -> Unit,
    onNavigateToPersonas: () -> Unit,
    onOpenShortPostDetail: (roundId: String) -> Unit,
    onOpenLongformDraft: (runId: String) -> Unit,
    onNavigateToDraftEditor: (draftId: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PublishHistoryTabViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The currentDraftId value is collected separately from state. It only feeds the draft summary
    // in the top bar.
    val currentDraftId by viewModel.currentDraftId.collectAsStateWithLifecycle()
    // Remembered so snackbars queued across recompositions share one host.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val resources = context.resources
    // 待确认的单行删除; 非空时弹确认 dialog。
    val pendingDeletion = remember { mutableStateOf<PublishHistoryPendingDeletion?>(null) }
    // swipe 展开行 / 多选模式 / 已选 id / 批量删除确认 dialog;
    // segmented 切段自动 reset (LaunchedEffect 监 segment)。
    val openSwipeRowId = remember { mutableStateOf<String?>(null) }
    // These use plain remember, not rememberSaveable. Selection and the open swipe row are lost
    // when the activity is recreated.
    val isSelectionMode = remember { mutableStateOf(false) }
    val selectedRowIds = remember { mutableStateOf(setOf<String>()) }
    val showBulkDialog = remember { mutableStateOf(false) }

    // Flattened only when sections changes. The bulk confirm handler uses this list, so a selected
    // id with no row here is skipped rather than deleted.
    val allRows = remember(state.sections) {
        state.sections.flatMap { it.rows }
    }
    // Rows across all sections count. Sections that hold no rows still give the empty state, no
    // configured chip and no bottom bar.
    val hasRows = allRows.isNotEmpty()

    // 首次进入: 消费待切换的 segment + 重试失败的长文 run
    LaunchedEffect(Unit) {
        // Runs once per entry into the composition. The pending segment is consumed before the
        // longform retry is started.
        viewModel.consumePendingSegment()
        viewModel.retryLongformIfFailed()
    }
    // ON_RESUME 时重跑失败的长文 run 并清理过期的可疑错误
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Runs on every ON_RESUME, including the first one after entry. The longform retry may
        // therefore be requested by both effects in quick succession.
        viewModel.retryLongformOnResumeIfOnline()
        viewModel.purgeStaleSuspectedErrors()
    }

    // 段切换时清选中态 + swipe 撤回 (避免跨段 stale id 指向不存在的 row)
    LaunchedEffect(state.segment) {
        openSwipeRowId.value = null
        isSelectionMode.value = false
        selectedRowIds.value = emptySet()
    }

    // Keyed on the message, so the same text emitted twice in a row is not shown again. A new
    // message cancels this coroutine, and cancelling showSnackbar dismisses the snackbar still on
    // screen.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let { snackbarHostState.showSnackbar(it) }
    }

    // 单行删除前二次确认 — pendingDeletion 非空时弹 AlertDialog。
    pendingDeletion.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingDeletion.value = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.onDelete(pending.roundId, pending.platform)
                    pendingDeletion.value = null
                }) {
                    Text(text = stringResource(R.string.publish_history_confirm_delete_button_text))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeletion.value = null }) {
                    Text(text = stringResource(R.string.publish_history_confirm_delete_dismiss_button_text))
                }
            },
            title = { Text(text = stringResource(R.string.publish_history_confirm_delete_title_text)) },
            text = { Text(text = stringResource(R.string.publish_history_confirm_delete_message_text)) },
        )
    }

    // 批量删除前确认 — showBulkDialog 为 true 时弹 AlertDialog。
    if (showBulkDialog.value) {
        // The count in the message is the size of the selected set. It can exceed the number of
        // deletions if some ids are no longer in allRows.
        AlertDialog(
            onDismissRequest = { showBulkDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        // 按 id 过滤出已选 rows 后逐条删除。
                        val selectedPairs = allRows
                            .filter { it.id in selectedRowIds.value }
                        selectedPairs.forEach { row ->
                            viewModel.onDelete(row.id, row.platform)
                        }
                        selectedRowIds.value = emptySet()
                        isSelectionMode.value = false
                        showBulkDialog.value = false
                    },
                ) { Text(text = stringResource(R.string.publish_history_confirm_delete_button_text)) }
            },
            dismissButton = {
                TextButton(onClick = { showBulkDialog.value = false }) {
                    Text(text = stringResource(R.string.publish_history_confirm_delete_dismiss_button_text))
                }
            },
            title = { Text(text = stringResource(R.string.publish_history_selection_bulk_confirm_title_text)) },
            text = {
                Text(
                    text = stringResource(
                        id = R.string.publish_history_selection_bulk_confirm_message_text,
                        selectedRowIds.value.size,
                    ),
                )
            },
        )
    }

    // Zero content insets mean paddingValues covers only the top and bottom bars, not system bars.
    // The draft summary shows the first 8 characters of the id. For example, "abcdef123456"
    // becomes "Draft: abcdef12", and ids of 8 or fewer characters are shown whole.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TimelinePickTopBar(
                title = stringResource(R.string.content_nav_history_title),
                showConfiguredDotChip = hasRows,
                modeText = stringResource(R.string.history_mode_creative),
                timelineStateText = stringResource(R.string.timeline_pick_scroll_state_latest),
                onTimelineStateTap = onNavigateToTimelinePick,
                onPersonasTap = onNavigateToPersonas,
                onModeTap = { },
                currentDraftSummary = currentDraftId?.let { draftId ->
                    // 用 draftId 短前缀占位
                    "Draft: " + draftId.take(8)
                },
            )
        },
        bottomBar = {
            if (hasRows) {
                // selection mode 时显示批量删除 CTA 条。
                if (isSelectionMode.value) {
                    // Shown only when rows exist and selection mode is on. Deselecting the last
                    // row keeps selection mode on, with the button disabled and a count of 0.
                    TimelineBottomCtaBar(
                        primaryText = stringResource(
                            id = R.string.publish_history_selection_bulk_delete_button_text,
                            selectedRowIds.value.size,
                        ),
                        primaryTestTag = "history_bulk_delete_button",
                        primaryEnabled = selectedRowIds.value.isNotEmpty(),
                        onPrimaryClicked = { showBulkDialog.value = true },
                    )
                }
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState) { data ->
                Snackbar(snackbarData = data)
            }
        },
        containerColor = SysaTraColors.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { paddingValues ->
        ConstrainedContent(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Tapping only reports to the view model. Local selection and swipe state reset
                // through the segment-keyed effect once state.segment changes.
                SegmentedControlBar(
                    selectedSegment = state.segment,
                    onSegmentTapped = { seg -> viewModel.onSegmentSelected(seg) },
                    startButtonText = stringResource(R.string.timeline_pick_segmented_start_button_text),
                    activeCountText = stringResource(R.string.timeline_pick_segmented_active_count_text),
                )
                // 当前段对应的 chip。
                TimelineChipStrip(
                    chips = listOf(
                        when (state.segment) {
                            // As an expression, this when must cover every PublishTabSegment
                            // value. Adding a segment needs a chip branch here.
                            PublishTabSegment.AutoDetect -> TimelineChipModel(
                                label = stringResource(R.string.timeline_pick_history_auto_detect_label),
                                selected = true,
                                testTag = "history_chip_panel_auto_detect",
                            )
                            PublishTabSegment.ManualPick -> TimelineChipModel(
                                label = stringResource(R.string.timeline_pick_history_manual_pick_label),
                                selected = false,
                                semanticDescription = stringResource(
                                    R.string.timeline_pick_chip_journal_semantic_description,
                                ),
                                testTag = "history_chip_panel_manual_pick",
                            )
                        },
                    ),
                    // manualPick 不显示 plusButton。
                    plusButtonText = if (state.segment == PublishTabSegment.AutoDetect) {
                        // Null hides the plus button, so only AutoDetect offers it.
                        stringResource(R.string.timeline_pick_segmented_start_button_text)
                    } else null,
                    onPlusButtonTapped = onNavigateToTimelinePick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SysaTraColors.card),
                    showBottomDivider = true,
                )
                // Empty state receives the segment so it can match the selected tab.
                if (!hasRows) {
                    PublishHistoryScreenEmpty(
                        segment = state.segment,
                        onStartTap = onNavigateToTimelinePick,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // 切段时滚回顶部。
                    val listState = rememberLazyListState()
                    // listState lives inside this branch. If the list empties and refills, the
                    // state is recreated and the position starts at the top again. The effect also
                    // runs on entering the branch, where scrolling to 0 changes nothing.
                    LaunchedEffect(state.segment) {
                        listState.scrollToItem(0)
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                start = SysaTraSpacings.md,
                                end = SysaTraSpacings.md,
                                top = SysaTraSpacings.md,
                                bottom = SysaTraSpacings.lg,
                            ),
                    ) {
                        // Long press replaces any earlier selection with just that row. Toggle
                        // builds a new Set before assigning it; mutating and re-assigning the same
                        // instance would compare equal and not trigger recomposition.
                        PublishHistoryScreenAdaptive(
                            windowSizeClass = com.sysatra.core.design.platform.AdaptiveNavigationSuiteHost.sizeClass,
                            sections = state.sections,
                            modifier = Modifier.fillMaxSize(),
                            monoColumnModifier = Modifier.fillMaxSize(),
                            gridColumnModifier = Modifier.fillMaxSize(),
                            listState = listState,
                            rowContent = { row ->
                                when (row) {
                                    is HistoryUiModel.Row -> HistoryRowWithSelectionAndSwipe(
                                        row = row,
                                        isSelectionMode = isSelectionMode.value,
                                        isSelected = row.id in selectedRowIds.value,
                                        isOtherSwipeOpen = openSwipeRowId.value != null &&
                                            openSwipeRowId.value != row.id,
                                        onSwipeOpen = { openSwipeRowId.value = row.id },
                                        onSwipeClose = {
                                            if (openSwipeRowId.value == row.id) {
                                                // Clears only if this row is still the open one. A
                                                // late close from a row that was open earlier must
                                                // not collapse a different row that opened since.
                                                openSwipeRowId.value = null
                                            }
                                        },
                                        onLongPress = {
                                            isSelectionMode.value = true
                                            selectedRowIds.value = setOf(row.id)
                                        },
                                        onToggleSelect = {
                                            selectedRowIds.value = selectedRowIds.value
                                                .toMutableSet()
                                                .also { set ->
                                                    if (row.id in set) set.remove(row.id) else set.add(row.id)
                                                }
                                        },
                                        onDeleteRequest = { pendingDeletion.value = it },
                                        onLongformRegenerate = { runId -> viewModel.onRegenerate(runId) },
                                        onLongformTap = onOpenLongformDraft,
                                        onShortPostTap = onOpenShortPostDetail,
                                        onRetryCancelledDelete = { runId, roundId ->
                                            viewModel.onRetryCancelledDelete(runId, roundId)
                                        },
                                        onLocalDraftTap = { draftId ->
                                            onNavigateToDraftEditor(draftId)
                                        },
                                    )
                                    is HistoryUiModel.Section -> HistorySection(
                                        section = row,
                                        onRegenerate = { runId -> viewModel.onRegenerate(runId) },
                                        isRegenerating = false,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                    is HistoryUiModel.RowNested -> HistoryRow(
                                        row = row,
                                        isNested = true,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
