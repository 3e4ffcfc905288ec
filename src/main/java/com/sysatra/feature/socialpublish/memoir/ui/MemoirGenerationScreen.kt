/*
 * Builds the memoir generation screen from a view model's state flow. The screen collects that
 * state and shows a loading spinner, the saved result or the input form, then layers a progress
 * overlay, alert dialogs and a photo picker sheet on top. Form controls pass taps to view model
 * methods such as selectPhotoCap, selectAuthor, removePhoto and startGeneration, and the next
 * emitted state decides what is drawn. The phase value and the show flags choose the overlays and
 * dialogs. Progress and alert values arrive as plain keys that progressTitle, progressDetail and
 * the dialog code map to string resources.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.memoir.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.LongformMemoirProgressPresentation
import com.sysatra.feature.socialpublish.memoir.domain.MemoirBillingRowPresentation
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationPhase
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationSpec
import com.sysatra.feature.socialpublish.memoir.domain.MemoirJobArtifactSpec
import com.sysatra.feature.socialpublish.memoir.domain.MemoirStyleAuthor
import com.sysatra.feature.socialpublish.memoir.domain.MemoirStyleWork
import com.sysatra.feature.socialpublish.ui.CaptionCreditsPaywallDialogs
import com.sysatra.feature.socialpublish.ui.LongformGenerationProgressOverlay

// Main memoir generation screen: its top bar, its scaffold, its dialogs and the photo picker sheet.
@Composable
fun MemoirGenerationScreen(
    onNavigateBack: () -> Unit,
    onOpenLibraryRecord: (String) -> Unit,
    onFinish: () -> Unit = {},
    model: MemoirGenerationViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so the state stops updating while the screen is below
    // STARTED and resumes with the latest value afterwards.
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so this registers once and calls onDisappear when the screen leaves
    // composition.
    DisposableEffect(Unit) { onDispose { model.onDisappear() } }
    // While a run is in progress this handler is disabled, so a back press is never routed to
    // onNavigateBack here; the top bar action turns into a cancel button instead. The circular
    // navigation icon still calls onNavigateBack in every phase.
    BackHandler(enabled = state.phase != MemoirGenerationPhase.Running, onBack = onNavigateBack)
    // The action button checks the phase at tap time: while Running it calls cancelRun and shows
    // the cancel label, otherwise it navigates back with the done label. Zero content insets mean
    // the padding handed to the body covers only the top bar, not the system bars.
    Scaffold(topBar = {
        CenterAlignedTopAppBar(title = { }, navigationIcon = { MemoirCircleBackButton(onNavigateBack) }, actions = { TextButton(onClick = { if (state.phase == MemoirGenerationPhase.Running) model.cancelRun() else onNavigateBack() }) { Text(stringResource(if (state.phase == MemoirGenerationPhase.Running) R.string.memoir_common_cancel else R.string.memoir_common_done), color = SysaTraColors.primary, fontWeight = FontWeight.Medium) } }, colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = SysaTraColors.background))
    }, containerColor = SysaTraColors.background, contentWindowInsets = WindowInsets(0, 0, 0, 0)) { padding ->
        MemoirGenerationScreenContent(padding, rememberUpdatedState(state), model, onFinish, onOpenLibraryRecord)
    }
    // The dialogs and the picker are composed after the Scaffold rather than inside it, so they do
    // not depend on the scaffold padding.
    MemoirGenerationDialogs(state, model)
    // The picker receives the current selection as a set, so duplicate refs collapse into one
    // entry, and the cap it enforces is the same photoCap that the tier chips change.
    if (state.showPhotoPicker) {
        MemoirPhotoPickerSheet(
            selected = state.selectedRefs.toSet(),
            maxCount = state.photoCap,
            candidates = state.pickerCandidates,
            onConfirm = model::applyPickerSelection,
            onDismiss = model::dismissPhotoPicker,
        )
    }
}

// Screen body: a loading spinner, the saved result or the form, with the
// progress overlay drawn on top while generation is running.
@Composable
internal fun MemoirGenerationScreenContent(
    padding: PaddingValues,
    state: State<MemoirGenerationUiState>,
    model: MemoirGenerationViewModel,
    onBack: () -> Unit,
    onOpenRecord: (String) -> Unit,
) {
    // The when block and the overlay share this Box, so the overlay is drawn after the chosen body
    // and covers it.
    Box(modifier = Modifier.fillMaxSize().padding(padding)) {
        when {
            // Loading takes priority over every phase, so neither the result nor the form appears
            // until isLoading is false.
            state.value.isLoading -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.dp,
                            color = SysaTraColors.primary,
                        )
                        Text(
                            text = stringResource(R.string.memoir_generation_loading),
                            color = SysaTraColors.textSecondary,
                            fontSize = MemoirGenerationLayout.captionFontSize,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                }
            }

            // Both conditions are needed: a Result phase with no saved preview falls through to
            // the form. The library action receives the onBack parameter, which
            // MemoirGenerationScreen fills with its onFinish callback.
            state.value.phase == MemoirGenerationPhase.Result && state.value.savedPreview != null ->
                MemoirGenerationResultList(
                    preview = state.value.savedPreview!!,
                    onOpenPreview = { onOpenRecord(state.value.savedPreview!!.recordId) },
                    onOpenLibrary = onBack,
                )

            else -> MemoirGenerationForm(state = state.value, model = model, modifier = Modifier.fillMaxSize())
        }

        // The overlay shows only in the Running phase, and it covers the form, which stays
        // composed underneath. A null progress becomes 0.12, and the value is clamped to
        // 0.04..0.98 so the bar never looks empty or complete; for example 0.0 is shown as 0.04
        // and 1.0 as 0.98.
        if (state.value.phase == MemoirGenerationPhase.Running) {
            LongformGenerationProgressOverlay(
                text = progressTitle(state.value.progressTitle),
                subtitle = progressDetail(state.value),
                progress = (state.value.progress ?: 0.12).toFloat().coerceIn(0.04f, 0.98f),
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

// Scrollable form with the year, photo, style and further sections, plus the
// caption describing which years are selected.
@Composable
private fun MemoirGenerationForm(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
    modifier: Modifier = Modifier,
) {
    // Labels are built in entries order, so position i in each list matches entries[i], which
    // styleSection relies on when it maps a picked index back to an enum value.
    val authorOptions = MemoirStyleAuthor.entries.map { stringResource(it.displayNameRes) }
    val workOptions = MemoirStyleWork.entries.map { stringResource(it.displayNameRes) }
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = MemoirGenerationLayout.pageHorizontalPadding)
            .padding(vertical = MemoirGenerationLayout.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.sectionSpacing),
    ) {
        // The caption under the chips explains the current year filter.
        MemoirSectionCard(title = stringResource(R.string.memoir_generation_section_years)) {
            YearChips(state = state, model = model)
            Text(
                text = if (state.selectedYears.isEmpty()) {
                    stringResource(R.string.memoir_generation_year_all_hint)
                } else {
                    stringResource(
                        R.string.memoir_generation_year_filtered_hint,
                        state.selectedYears.sorted().joinToString(
                            stringResource(R.string.memoir_poster_years_list_separator),
                        ),
                    )
                },
                color = SysaTraColors.textSecondary,
                fontSize = MemoirGenerationLayout.captionFontSize,
            )
        }
        // The photo section holds the grid, the count captions, the replenish link and the cap
        // tier chips.
        MemoirSectionCard(title = stringResource(R.string.memoir_generation_section_photos)) {
            MemoirGenerationFormContent(state = state, model = model)
        }
        // The length, billing and run sections use untitled cards; their headings come from their
        // own content.
        MemoirSectionCard {
            lengthPresetSection(state = state, model = model)
        }
        MemoirSectionCard(title = stringResource(R.string.memoir_generation_section_style)) {
            styleSection(
                authorLabels = authorOptions,
                state = state,
                model = model,
                workLabels = workOptions,
            )
        }
        MemoirSectionCard {
            billingRowContent(state = state)
        }
        MemoirSectionCard {
            runSection(model = model, state = state)
        }
    }
}

/**
 * Size of the sparkle icon beside the replenish label.
 */
private val ReplenishIconSize = 14.dp

// Photo grid followed by the photo/chapter captions, the replenish action and the photo cap chips.
@Composable
private fun MemoirGenerationFormContent(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
) {
    PhotoGrid(state, model)
    // The caption column takes weight 1f, so it fills the space left after the replenish link when
    // that link is shown.
    Row(verticalAlignment = Alignment.Top) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.captionSpacing),
        ) {
            // The count is the number of selected refs against the current cap, so 3 selected
            // under a cap of 9 is formatted with 3 and 9.
            Text(
                text = stringResource(
                    R.string.memoir_generation_photo_count,
                    state.selectedRefs.size,
                    state.photoCap,
                ),
                color = SysaTraColors.textSecondary,
                fontSize = MemoirGenerationLayout.captionFontSize,
            )
            // The chapter caption appears only for a positive chapter count.
            if (state.chapterCount > 0) {
                Text(
                    text = stringResource(R.string.memoir_generation_chapter_count, state.chapterCount),
                    color = SysaTraColors.textSecondary,
                    fontSize = MemoirGenerationLayout.captionFontSize,
                )
            }
        }
        // The replenish link appears only when the state allows it; the state decides when that
        // is.
        if (state.canReplenish) {
            // Remembering the bound reference keyed on the model gives clickable the same lambda
            // on each recomposition until the model instance changes.
            val onReplenish = remember(model) { model::replenish }
            Row(
                modifier = Modifier
                    .clickable(onClick = onReplenish)
                    .padding(start = 8.dp, top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(ReplenishIconSize),
                    tint = SysaTraColors.primary,
                )
                Text(
                    text = stringResource(R.string.memoir_generation_replenish),
                    modifier = Modifier.padding(start = 4.dp),
                    color = SysaTraColors.primary,
                    fontSize = MemoirGenerationLayout.captionFontSize,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.chipSpacing)) {
        // One chip per tier. A chip is selected only when photoCap equals that tier exactly, so a
        // cap that is not in the tier list leaves every chip unselected. Each click lambda is
        // remembered per model and tier.
        MemoirGenerationSpec.PHOTO_TIER_CAPS.forEach { tier ->
            MemoirCapsuleChip(
                text = stringResource(R.string.memoir_generation_photo_tier, tier),
                selected = state.photoCap == tier,
                onClick = remember(model, tier) { { model.selectPhotoCap(tier) } },
            )
        }
    }
}

@Composable
private fun lengthPresetSection(state: MemoirGenerationUiState, model: MemoirGenerationViewModel) {
    // Caption above the length selector.
    Text(
        stringResource(R.string.longform_section_length),
        color = SysaTraColors.textSecondary,
        fontSize = MemoirGenerationLayout.captionFontSize,
    )
    // Each preset in LENGTH_PRESETS becomes one segment label. The selected index and the index
    // passed to selectLengthIndex are positions in that list.
    MemoirSegmentedControl(
        labels =
            MemoirGenerationSpec.LENGTH_PRESETS.map { preset ->
                stringResource(R.string.longform_target_length, preset)
            },
        selectedIndex = state.lengthPresetIndex,
        onSelect = model::selectLengthIndex,
    )
}

@Composable
private fun styleSection(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
    authorLabels: List<String>,
    workLabels: List<String>,
) {
    // A selection missing from the entries falls back to the first one.
    MemoirMenuPickerRow(
        label = stringResource(R.string.memoir_style_voice_label),
        items = authorLabels,
        selectedIndex = MemoirStyleAuthor.entries.indexOf(state.styleAuthor).coerceAtLeast(0),
        onSelect = { index ->
            model.selectAuthor(MemoirStyleAuthor.entries[index])
        },
    )
    // The work picker follows the same index mapping as the author picker: the tapped index is
    // turned back into MemoirStyleWork.entries[index].
    MemoirMenuPickerRow(
        label = stringResource(R.string.memoir_style_work_label),
        items = workLabels,
        selectedIndex = MemoirStyleWork.entries.indexOf(state.styleWork).coerceAtLeast(0),
        onSelect = { index ->
            model.selectWork(MemoirStyleWork.entries[index])
        },
    )
    // Hint text shown under both pickers.
    Text(
        stringResource(R.string.memoir_style_hint),
        color = SysaTraColors.textSecondary,
        fontSize = MemoirGenerationLayout.captionFontSize,
    )
}

@Composable
private fun billingRowContent(state: MemoirGenerationUiState) {
    // Shows the billing state as an icon and one line of text.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.rowSpacing),
    ) {
        Icon(
            imageVector =
                if (state.billingRow == MemoirBillingRowPresentation.OfflineNeedsNetwork) {
                    Icons.Outlined.WarningAmber
                } else {
                    Icons.Outlined.AutoAwesome
                },
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SysaTraColors.primary,
        )
        // The photo cap is passed as the count, and billingCopy uses it only for the expanded paid
        // text.
        Text(
            billingCopy(state.billingRow, state.photoCap),
            color = SysaTraColors.textSecondary,
            fontSize = MemoirGenerationLayout.captionFontSize,
        )
    }
}

@Composable
private fun runSection(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
) {
    // The button is enabled only when at least one ref is selected; a tap only calls
    // startGeneration, and any confirmation comes back through the dialog flags.
    SysaTraPrimaryButton(
        onClick = { model.startGeneration() },
        enabled = state.selectedRefs.isNotEmpty(),
        minHeight = 50,
    ) {
        Icon(Icons.Outlined.AutoAwesome, contentDescription = null)
        Text(stringResource(R.string.memoir_style_save_to_calendar))
    }
    // The hint appears under the same condition that disables the button, so a disabled button
    // always has a visible reason.
    if (state.selectedRefs.isEmpty()) {
        Text(
            stringResource(R.string.memoir_generation_run_hint),
            color = SysaTraColors.textSecondary,
            fontSize = MemoirGenerationLayout.captionFontSize,
        )
    }
}

@Composable
fun MemoirGenerationRoute(
    modifier: Modifier = Modifier,
    viewModel: MemoirGenerationViewModel = hiltViewModel(),
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPaywall: () -> Unit,
    onOpenLibraryRecord: (String) -> Unit = {},
) {
    // The screen collects the view model's state while the lifecycle is at least STARTED.
    Box(modifier = modifier) {
        // The same onBack is passed as both onNavigateBack and onFinish, so the top bar back, the
        // done action and the result list's library row all call it.
        MemoirGenerationScreen(onNavigateBack = onBack, onOpenLibraryRecord = onOpenLibraryRecord, onFinish = onBack, model = viewModel)
    }
}

// Horizontally scrollable year filter; an empty selection stands for all years.
@Composable
private fun YearChips(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
) {
    // The row scrolls horizontally so a long list of years stays on one line.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The all chip is selected exactly when no year is selected, matching the empty set
        // meaning all years; a tap calls selectAllYears.
        MemoirCapsuleChip(
            text = stringResource(R.string.memoir_generation_year_all),
            selected = state.selectedYears.isEmpty(),
            onClick = { model.selectAllYears() },
        )
        // Year chips follow the order of availableYears. A chip is selected when its year is in
        // selectedYears, and a tap passes that year to selectYear.
        state.availableYears.forEach { year ->
            MemoirCapsuleChip(
                text = year.toString(),
                selected = year in state.selectedYears,
                onClick = { model.selectYear(year) },
            )
        }
    }
}

/**
 * 照片网格：3 列，已选照片 + 紧随其后的"添加"方块（未达上限时）。
 * 每个照片方块：缩略图 + 右上角 × 按钮。点图片打开放大浏览。
 */
@Composable
private fun PhotoGrid(state: MemoirGenerationUiState, model: MemoirGenerationViewModel) {
    // Photo tiles come from displayPhotos, while canAdd is based on the selectedRefs count, so the
    // add tile follows the selection count rather than the number of tiles.
    val items = state.displayPhotos
    val canAdd = state.selectedRefs.size < state.photoCap
    // A null entry marks the add tile. With 4 photos and room for more there are 5 cells, which
    // chunked(3) splits into rows of 3 and 2.
    val cells: List<MemoirGenerationPhotoItem?> = items + (if (canAdd) listOf<MemoirGenerationPhotoItem?>(null) else emptyList())
    // The open viewer index is kept with remember, so it lasts across recompositions but not
    // across a configuration change; null means no viewer is shown.
    var lightboxIndex by remember { mutableStateOf<Int?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.gridSpacing)) {
        cells.chunked(3).forEach { rowCells ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.gridSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                rowCells.forEach { cell ->
                    Box(modifier = Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.TopStart) {
                        if (cell == null) {
                            // Tapping the add tile asks the view model to open the picker sheet,
                            // which shows once showPhotoPicker becomes true.
                            AddPhotoTile(modifier = Modifier.fillMaxSize(), onClick = model::openPhotoPicker)
                        } else {
                            // The tapped cell's position is found with indexOf, which returns the
                            // first equal item, so two equal items open at the first one.
                            MemoirThumb(
                                cell.thumb,
                                null,
                                cornerRadius = MemoirGenerationLayout.thumbCornerRadius,
                                onClick = { lightboxIndex = items.indexOf(cell) },
                                modifier = Modifier.fillMaxSize(),
                            )
                            // 右上角 × 移除按钮
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(6.dp)
                                    .size(22.dp)
                                    .clip(CircleShape)
                                    .background(SysaTraColors.surface.copy(alpha = 0.92f))
                                    .clickable { model.removePhoto(cell.ref) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    imageVector = Icons.Outlined.Remove,
                                    contentDescription = stringResource(com.sysatra.feature.socialpublish.R.string.memoir_generation_remove_photo),
                                    modifier = Modifier.size(14.dp),
                                    tint = SysaTraColors.textPrimary,
                                )
                            }
                        }
                    }
                }
                // Spacers fill the empty slots of a short last row; a row with 2 cells gets 1
                // spacer, so its tiles keep the same width as full rows.
                repeat(3 - rowCells.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    // 照片放大浏览
    lightboxIndex?.let { i ->
        val allUris: List<String> = items.mapNotNull { it.thumb?.uri }
        // The item index is turned into a position in allUris and clamped to the current URI range,
        // because items can shrink after a removal while the viewer is open. coerceAtLeast(0) keeps
        // the range at 0..0 when allUris is empty, since coerceIn throws when the maximum is below
        // the minimum.
        MemoirPhotoLightbox(
            uris = allUris,
            initialIndex = items.take(i).count { it.thumb?.uri != null }.coerceIn(0, (allUris.size - 1).coerceAtLeast(0)),
            onDismiss = { lightboxIndex = null },
        )
    }
}

private fun currentPhotoIndex(state: MutableState<Int?>): Int? = state.value

// Falls back to the first photo when the item is no longer in the list.
private fun photoGridSelectIndex(
    photos: List<MemoirGenerationPhotoItem>,
    item: MemoirGenerationPhotoItem,
    state: MutableState<Int?>,
) {
    val index = photos.indexOf(item).takeIf { it >= 0 } ?: 0
    setPhotoIndex(state, index)
}

private fun removePhotoItem(model: MemoirGenerationViewModel, item: MemoirGenerationPhotoItem) {
    model.removePhoto(item.ref)
}

private fun clearPhotoIndex(state: MutableState<Int?>) {
    setPhotoIndex(state, null)
}

/**
 * Writes the index into the shared MutableState, which triggers recomposition for any reader of
 * that state.
 */
private fun setPhotoIndex(state: MutableState<Int?>, index: Int?) {
    state.value = index
}

@Composable
private fun AddPhotoTile(
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The dashed border uses the tertiary text color at 45 percent alpha.
    val borderColor = SysaTraColors.textTertiary.copy(alpha = 0.45f)
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(MemoirGenerationLayout.thumbCornerRadius))
            .clickable(onClick = onClick)
            .drawBehind {
                // The stroke width is 2dp converted to pixels, while the dash intervals of 12 on
                // and 10 off are raw pixels, so dash length does not scale with density.
                val stroke = Stroke(
                    width = 2.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f)),
                )
                // The rounded rectangle uses the same corner radius as the clip and the
                // thumbnails, so the add tile matches the photo tiles.
                drawRoundRect(
                    color = borderColor,
                    cornerRadius = CornerRadius(MemoirGenerationLayout.thumbCornerRadius.toPx()),
                    style = stroke,
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = stringResource(R.string.memoir_generation_add_photos),
            modifier = Modifier.size(MemoirGenerationLayout.addIconSize),
            tint = SysaTraColors.textSecondary,
        )
    }
}

/**
 * The when covers each billing presentation without an else branch, so adding an enum value forces
 * a new branch here. The count argument is used only for ExpandedPaid.
 */
@Composable
private fun billingCopy(
    presentation: MemoirBillingRowPresentation,
    recognizedCount: Int,
): String = when (presentation) {
    MemoirBillingRowPresentation.Paid -> stringResource(R.string.memoir_generation_billing_paid)
    MemoirBillingRowPresentation.ExpandedPaid -> stringResource(
        R.string.memoir_generation_billing_expanded,
        recognizedCount,
    )
    MemoirBillingRowPresentation.FirstFree -> stringResource(R.string.memoir_generation_billing_first_free)
    MemoirBillingRowPresentation.UnknownFirstFree ->
        stringResource(R.string.memoir_generation_billing_unknown)
    MemoirBillingRowPresentation.OfflineNeedsNetwork ->
        stringResource(R.string.memoir_generation_billing_offline)
}

/**
 * Matching uses the lowercase key, so LLM and llm give the same title. Only llm and charge have
 * their own titles; an empty key, queued, upload, vl and any unknown key all give the
 * understanding title.
 */
@Composable
private fun progressTitle(message: String): String = when (message.lowercase()) {
    "llm" -> stringResource(R.string.memoir_generation_progress_title)
    "", "queued", "upload", "vl" -> stringResource(R.string.longform_generation_stage_understanding)
    "charge" -> stringResource(R.string.memoir_generation_progress_charge_title)
    else -> stringResource(R.string.longform_generation_stage_understanding)
}

/**
 * Chooses detail text from progressMessage, which is a separate value from the progressTitle key
 * used for the title, so the title and detail can be in different stages.
 */
@Composable
private fun progressDetail(state: MemoirGenerationUiState): String = when (state.progressMessage.lowercase()) {
    "llm" -> stringResource(R.string.memoir_generation_progress_writing)
    "vl" -> {
        // The shown total comes from effectiveVLTotal, which is given both the server total and
        // the selected photo count.
        val effectiveTotal = LongformMemoirProgressPresentation.effectiveVLTotal(
            vlTotal = state.progressVlTotal,
            photoCount = state.selectedRefs.size,
        )
        // A positive total shows completed out of total; a total of zero or below shows the
        // pending recognition text.
        val text = if (effectiveTotal > 0) {
            stringResource(
                R.string.memoir_generation_progress_recognizing,
                state.progressVlCompleted,
                effectiveTotal,
            )
        } else {
            stringResource(R.string.memoir_generation_progress_recognizing_pending)
        }
        // The ETA check uses the larger of the effective total and the selected count, so with a
        // total of 0 and 12 selected photos it is checked with 12.
        val isLongRun = LongformMemoirProgressPresentation.shouldShowRecognizingEta(
            maxOf(effectiveTotal, state.selectedRefs.size),
        )
        // When the check passes, the ETA text is appended after a middle dot separator.
        if (isLongRun) {
            "$text · ${stringResource(R.string.memoir_generation_progress_recognizing_eta)}"
        } else {
            text
        }
    }
    "charge" -> if (state.isFirstFreeRun) {
        stringResource(R.string.memoir_generation_progress_charge_free)
    } else {
        stringResource(
            R.string.memoir_generation_progress_charge_paid,
            MemoirJobArtifactSpec.expectedCredits(
                isFirstFree = false,
                photoCount = state.selectedRefs.size,
            ),
        )
    }
    else -> stringResource(R.string.memoir_generation_progress_pending)
}

// Result list shown once a memoir has been generated: a card with the saved title
// and a card with the open actions.
@Composable
private fun MemoirGenerationResultList(
    preview: MemoirSavedPreview,
    onOpenPreview: () -> Unit,
    onOpenLibrary: () -> Unit,
) {
    // Fills the screen with two stacked cards spaced 16dp apart.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        MemoirGroupedListCard {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = stringResource(R.string.memoir_generation_result_headline),
                    color = SysaTraColors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                // A blank title is hidden, leaving the headline, divider and saved hint.
                if (preview.title.isNotBlank()) {
                    Text(
                        text = preview.title,
                        color = SysaTraColors.textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif,
                        lineHeight = 30.sp,
                    )
                }
                androidx.compose.material3.HorizontalDivider(
                    thickness = 0.5.dp,
                    color = SysaTraColors.border.copy(alpha = 0.7f),
                )
                Text(
                    text = stringResource(R.string.memoir_generation_result_saved_hint),
                    color = SysaTraColors.textTertiary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
        MemoirGroupedListCard {
            // The open preview row calls onOpenPreview, which reads the record id from the current
            // state when tapped.
            MemoirGroupedListRow(
                label = stringResource(R.string.memoir_generation_result_open_preview),
                valueColor = SysaTraColors.primary,
                valueWeight = FontWeight.SemiBold,
                onClick = onOpenPreview,
            )
            androidx.compose.material3.HorizontalDivider(
                thickness = 0.5.dp,
                color = SysaTraColors.border.copy(alpha = 0.7f),
            )
            // This row calls onOpenLibrary, which the screen wires to its onFinish callback.
            MemoirGroupedListRow(
                label = stringResource(R.string.memoir_library_title),
                onClick = onOpenLibrary,
            )
        }
    }
}

// Confirmation and alert dialogs driven by the UI state flags, followed by the credits paywall wiring.
@Composable
private fun MemoirGenerationDialogs(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
) {
    if (state.showCreditSpendConfirm) {
        // Tapping outside, back, and Cancel all call dismissCreditSpend, so credits are spent only
        // through confirmCreditSpend.
        AlertDialog(
            onDismissRequest = model::dismissCreditSpend,
            confirmButton = {
                TextButton(onClick = model::confirmCreditSpend) {
                    Text(stringResource(R.string.photogravity_generate_paid_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissCreditSpend) {
                    Text(stringResource(R.string.social_publish_sheet_cancel_button))
                }
            },
            title = { Text(stringResource(R.string.memoir_credit_spend_confirm_title)) },
            text = {
                Text(
                    if (state.creditsRemaining != null) {
                        stringResource(
                            R.string.memoir_credit_spend_confirm_message_balance,
                            state.creditSpendCost,
                            state.creditsRemaining,
                        )
                    } else {
                        stringResource(
                            R.string.memoir_credit_spend_confirm_message,
                            state.creditSpendCost,
                        )
                    },
                )
            },
        )
    }
    // Each dialog below is its own independent check, so several can be composed at once when more
    // than one flag is set. Here the confirm button calls confirmPaidConflict with the open
    // membership label.
    if (state.showPaidConflictConfirm) {
        AlertDialog(
            onDismissRequest = model::dismissPaidConflict,
            confirmButton = {
                TextButton(onClick = model::confirmPaidConflict) {
                    Text(stringResource(R.string.photogravity_generate_open_membership))
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissPaidConflict) {
                    Text(stringResource(R.string.social_publish_sheet_cancel_button))
                }
            },
            title = { Text(stringResource(R.string.memoir_generation_paid_conflict_title)) },
            text = { Text(stringResource(R.string.memoir_generation_paid_conflict_body)) },
        )
    }
    // The body text is formatted with expandCost from the state.
    if (state.showExpandConfirm) {
        AlertDialog(
            onDismissRequest = model::dismissExpand,
            confirmButton = {
                TextButton(onClick = model::confirmExpand) {
                    Text(stringResource(R.string.memoir_rerun_expand_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissExpand) {
                    Text(stringResource(R.string.social_publish_sheet_cancel_button))
                }
            },
            title = { Text(stringResource(R.string.memoir_rerun_expand_confirm_title)) },
            text = { Text(stringResource(R.string.memoir_rerun_expand_confirm_body, state.expandCost)) },
        )
    }
    // The body text is formatted with shrinkFrom from the state.
    if (state.showShrinkConfirm) {
        AlertDialog(
            onDismissRequest = model::dismissShrink,
            confirmButton = {
                TextButton(onClick = model::confirmShrink) {
                    Text(stringResource(R.string.memoir_rerun_compare))
                }
            },
            dismissButton = {
                TextButton(onClick = model::dismissShrink) {
                    Text(stringResource(R.string.social_publish_sheet_cancel_button))
                }
            },
            title = { Text(stringResource(R.string.memoir_rerun_shrink_confirm_title)) },
            text = { Text(stringResource(R.string.memoir_rerun_shrink_confirm_body, state.shrinkFrom)) },
        )
    }
    // Alert keys are matched exactly and not lowercased: empty_scope and offline have their own
    // text, and any other non-null key falls back to the generic failure text. A null alertText
    // shows no dialog.
    val errorText = state.alertText?.let { alertKey ->
        when (alertKey) {
            "empty_scope" -> stringResource(R.string.memoir_generation_no_content)
            "offline" -> stringResource(R.string.memoir_generation_offline_needs_network)
            else -> stringResource(R.string.memoir_generation_failed)
        }
    }
    if (errorText != null) {
        // The title is always the generic failure string, so for an unknown key the title and body
        // show the same text. Both dismissal paths call dismissAlert.
        AlertDialog(
            onDismissRequest = model::dismissAlert,
            confirmButton = {
                TextButton(onClick = model::dismissAlert) {
                    Text(stringResource(R.string.memoir_generation_got_it))
                }
            },
            title = { Text(stringResource(R.string.memoir_generation_failed)) },
            text = { Text(errorText) },
        )
    }
    // The paywall alert and the membership sheet are controlled by two separate flags; the paywall
    // call to action calls openMembership, and each surface has its own dismiss method.
    CaptionCreditsPaywallDialogs(
        showPaywallAlert = state.showCreditsPaywall,
        onDismissPaywallAlert = model::dismissPaywall,
        showMembershipSheet = state.showMembershipSheet,
        onDismissMembershipSheet = model::dismissMembership,
        onPaywallCtaClick = model::openMembership,
    )
}
