package com.sysatra.feature.wishlist

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraTypography
import com.sysatra.feature.wishlist.R
import com.sysatra.feature.wishlist.domain.WishlistDraftCreditKind
import com.sysatra.feature.wishlist.domain.WishlistFootprintEmptyKind
import com.sysatra.feature.wishlist.domain.WishlistFootprintPickPresentation
import com.sysatra.feature.wishlist.domain.WishlistFootprintRowFrame
import com.sysatra.feature.wishlist.domain.WishlistFootprintSourceRow
import com.sysatra.feature.wishlist.domain.WishlistQuotaManage
import com.sysatra.feature.wishlist.domain.wishlistAiDraftCanCreate
import com.sysatra.feature.wishlist.domain.wishlistFootprintCanContinue
import com.sysatra.feature.wishlist.domain.wishlistFootprintPickPresentation
import com.sysatra.feature.wishlist.domain.wishlistFootprintRouteClusters
import com.sysatra.feature.wishlist.domain.wishlistFootprintVisibleThumbs
import com.sysatra.feature.wishlist.domain.wishlistVisitDayLabel
import java.util.Locale
import java.util.TimeZone

/**
 * Bottom-sheet page for creating a wishlist from photo footprints, running through the steps Pick,
 * Scanning, NoGps, ConfirmHold, AiPreview and Meta. The sheet's dismissal is locked through
 * onLockDismiss.
 */
@Composable
fun WishlistFromFootprintPage(
    session: Int,
    onBack: () -> Unit,
    onManualCreate: () -> Unit,
    onCreated: (String) -> Unit,
    onUpgrade: () -> Unit,
    onManage: (WishlistQuotaManage) -> Unit,
    onLockDismiss: (Boolean) -> Unit,
    model: WishlistFromFootprintViewModel = hiltViewModel(),
) {
    val state by model.uiState.collectAsStateWithLifecycle()
    val unknown = stringResource(R.string.wishlist_footprint_unknown)
    // The route is rebuilt on every recomposition from scanned and injected clusters, unlocated
    // days and confirmed entries. canContinue below is derived from it.
    val route = wishlistFootprintRouteClusters(
        state.scannedClusters,
        state.injectedClusters,
        state.unlocatedDays,
        state.confirmed,
    )
    val canContinue = wishlistFootprintCanContinue(
        route,
        state.confirmed,
        state.ignored,
    )
    val context = LocalContext.current
    // This is resolved here because the model's create calls take the message as a plain string.
    val needPlace = stringResource(R.string.wishlist_footprint_need_place)
    // Keyed on session, so open runs again only when a different session value arrives, not on
    // every recomposition.
    LaunchedEffect(session) {
        model.open(session)
    }
    // Dismissal stays locked while scanning, saving or generating a draft. The effect is keyed on
    // all three values so the lock is re-reported as soon as any one of them changes.
    LaunchedEffect(state.step, state.saving, state.generatingDraft) {
        onLockDismiss(state.step == WishlistFootprintStep.Scanning || state.saving || state.generatingDraft)
    }
    // The id is consumed before onCreated runs. The effect then runs again with the cleared value
    // and does nothing, so one creation is reported only once.
    LaunchedEffect(state.finishedId) {
        state.finishedId?.let {
            model.consumeFinished()
            onCreated(it)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.92f)
            .navigationBarsPadding(),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Meta and AiPreview both step back to ConfirmHold, ConfirmHold steps back to
                // Pick, and every other step leaves the page. The button is disabled while a scan,
                // save or draft generation is running.
                TextButton(
                    onClick = {
                        if (state.step == WishlistFootprintStep.Meta) {
                            model.backToHold()
                        } else if (state.step == WishlistFootprintStep.AiPreview) {
                            model.backToHold()
                        } else if (state.step == WishlistFootprintStep.ConfirmHold) {
                            model.backToPick()
                        } else {
                            onBack()
                        }
                    },
                    enabled = !state.saving && !state.generatingDraft && state.step != WishlistFootprintStep.Scanning,
                ) {
                    scanActionLabel(state)
                }
                Text(
                    text = when (state.step) {
                        WishlistFootprintStep.Meta -> stringResource(R.string.wishlist_create)
                        WishlistFootprintStep.AiPreview -> stringResource(R.string.wishlist_ai_preview_title)
                        WishlistFootprintStep.ConfirmHold -> stringResource(R.string.wishlist_footprint_confirm_title)
                        else -> stringResource(R.string.wishlist_create_footprint)
                    },
                    modifier = Modifier.weight(1f),
                    color = SysaTraColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // This button takes the context, while the AI bar below calls requestAiDraft
                // without one.
                if (state.step == WishlistFootprintStep.ConfirmHold) {
                    TextButton(
                        onClick = { model.requestAiDraftFromHold(context) },
                        enabled = canContinue,
                    ) {
                        confirmHoldButtonLabel()
                    }
                }
                if (state.step == WishlistFootprintStep.AiPreview) {
                    // Creating from the AI preview needs a draft title and stop count accepted by
                    // wishlistAiDraftCanCreate.
                    val can = wishlistAiDraftCanCreate(state.draft.title, state.draft.stops.size)
                    TextButton(
                        onClick = { model.createFromAi(needPlace) },
                        enabled = can && !state.saving && !state.generatingDraft,
                    ) {
                        scanActionLabel(state)
                    }
                }
                // Creating from Meta needs only a non-blank name and no save in progress.
                if (state.step == WishlistFootprintStep.Meta) {
                    TextButton(
                        onClick = { model.createFromMeta(needPlace) },
                        enabled = !state.saving && state.metaName.isNotBlank(),
                    ) {
                        scanActionLabel(state)
                    }
                }
            }
            // The weighted steps fill the height left under the header row. NoGps and Scanning
            // take only their natural height.
            when (state.step) {
                WishlistFootprintStep.Meta -> WishlistFootprintMeta(
                    state = state,
                    model = model,
                    modifier = Modifier.weight(1f),
                )

                WishlistFootprintStep.AiPreview -> WishlistAiDraftPreview(
                    state = state,
                    model = model,
                    modifier = Modifier.weight(1f),
                )

                WishlistFootprintStep.ConfirmHold -> {
                    WishlistFootprintConfirm(
                        state = state,
                        route = route,
                        model = model,
                        modifier = Modifier.weight(1f),
                    )
                    WishlistFootprintAiBar(
                        enabled = state.hasScan && !state.generatingDraft,
                        onGenerate = { model.requestAiDraft() },
                    )
                }

                WishlistFootprintStep.NoGps -> WishlistFootprintNoGps(
                    onBack = { model.backToPick() },
                    onManualCreate = onManualCreate,
                )

                WishlistFootprintStep.Scanning -> WishlistFootprintScanning()
                WishlistFootprintStep.Pick -> WishlistFootprintPick(
                    state = state,
                    model = model,
                    unknown = unknown,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // The picker is drawn after the Column so it sits on top of the step content and covers
        // the whole sheet.
        val picker = state.picker
        if (picker != null) {
            WishlistFootprintPicker(
                current = picker,
                uris = state.uris,
                model = model,
                modifier = Modifier.fillMaxSize(),
            )
        }
        if (state.creditConfirm) {
            // The title and text of the dialog differ for a Free credit and any other kind.
            val free = state.creditKind == WishlistDraftCreditKind.Free
            AlertDialog(
                onDismissRequest = { model.dismissCreditConfirm() },
                confirmButton = {
                    TextButton(onClick = { model.confirmCredit() }) {
                        Text(text = stringResource(R.string.wishlist_confirm))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { model.dismissCreditConfirm() }) {
                        Text(text = stringResource(R.string.wishlist_cancel))
                    }
                },
                title = { creditConfirmTitle(free) },
                text = { creditConfirmText(free, state) },
            )
        }
        // Recharge dismisses its dialog before calling onUpgrade, so the dialog is not left open
        // behind the upgrade screen.
        if (state.showRecharge) {
            val creditBalance = state.creditBalance
            AlertDialog(
                onDismissRequest = { model.dismissRecharge() },
                confirmButton = {
                    TextButton(
                        onClick = {
                            model.dismissRecharge()
                            onUpgrade()
                        },
                    ) {
                        Text(text = stringResource(R.string.wishlist_recharge))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { model.dismissRecharge() }) {
                        Text(text = stringResource(R.string.wishlist_cancel))
                    }
                },
                title = { rechargeDialogTitle() },
                text = { rechargeDialogText(creditBalance) },
            )
        }
        // This dialog is always composed and is driven by state.quota. Each action clears the
        // quota before passing control on.
        WishlistQuotaDialog(
            quota = state.quota,
            onDismiss = { model.clearQuota() },
            onUpgrade = {
                model.clearQuota()
                onUpgrade()
            },
            onManage = {
                model.clearQuota()
                onManage(it)
            },
        )
    }
}

/**
 * Body of the picker: a scrollable column of cards, plus a bottom bar that appears once anything
 * is selected.
 */
@Composable
private fun WishlistFootprintPick(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    profileDisplayName: String?,
    modifier: Modifier = Modifier,
) {
    // Compares only the language code, so every "zh" locale counts, whatever its region or script.
    val isZh = Locale.getDefault().language == "zh"

    // Captured once for the life of this composable. The time zone offset handed to the date
    // picker is taken at this instant.
    val today = remember { System.currentTimeMillis() }
    var datePick by remember { mutableStateOf<WishlistFootprintDateField?>(null) }
    var captureCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }

    Column(
        modifier = modifier.fillMaxSize(),
    ) {
            // weight(1f) lets the form take the height left over after the bottom bar. Scrolling
            // is turned off while a swipe is armed.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(
                        rememberScrollState(),
                        enabled = !state.swipeArmed,
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Project and executor name
                WishlistFootprintCard {
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_project_name_label),
                        style = SysaTraTypography.titleMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_project_name_subtitle),
                        style = SysaTraTypography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    WishlistAsyncTextPickerField(
                        value = state.projectNameDraft,
                        options = state.projectNameOptions,
                        onValueChange = { model.setProjectName(it) },
                        onFetchOptions = { prefix -> model.fetchProjectSuggestions(prefix) },
                        hint = stringResource(R.string.wishlist_from_footprint_hint),
                        enabled = true,
                        modifier = Modifier.fillMaxWidth(),
                        onClear = { model.setProjectName("") },
                    )

                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_task_executor_label),
                        style = SysaTraTypography.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_task_executor_multi_label),
                        style = SysaTraTypography.labelMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    WishlistFootprintDropdownField(
                        title = estimateExecutorLabel(state.taskExecutorNameValue),
                        options = state.taskExecutorNameOptions,
                        selectedValue = state.taskExecutorNameValue,
                        onSelected = { model.toggleTaskExecutorName(it) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // Time range
                WishlistFootprintCard {
                    // Local to this card, whereas datePick lives in the enclosing composable. The
                    // two picker dialogs are tracked independently.
                    var timePick by remember { mutableStateOf<TimeField?>(null) }

                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_time_title),
                        style = SysaTraTypography.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_time_subtitle),
                        style = SysaTraTypography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.wishlist_from_footprint_time_use_constant_label),
                            style = SysaTraTypography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(8.dp))
                        Switch(
                            checked = state.useConstantTimeRange,
                            onCheckedChange = { model.setUseConstantTimeRange(it) },
                        )
                    }

                    Spacer(Modifier.height(12.dp))
                    WishlistFootprintTimeRow(
                        label = stringResource(R.string.wishlist_from_footprint_from),
                        isoDate = state.dayStartIsoUtc,
                        isoTime = state.timeFromText,
                        enabled = !state.useConstantTimeRange,
                        onOpenDate = { datePick = WishlistFootprintDateField.From },
                        onOpenTime = { timePick = TimeField.From },
                    )

                    Spacer(Modifier.height(12.dp))
                    WishlistFootprintTimeRow(
                        label = stringResource(R.string.wishlist_from_footprint_to),
                        isoDate = state.dayEndIsoUtc,
                        isoTime = state.timeToText,
                        enabled = !state.useConstantTimeRange,
                        onOpenDate = { datePick = WishlistFootprintDateField.To },
                        onOpenTime = { timePick = TimeField.To },
                    )

                    // Copied to a local val so the when branches below can smart-cast it.
                    val pick = datePick
                    if (pick != null) {
                        val rawText = when (pick) {
                            WishlistFootprintDateField.From -> state.dayStartIsoUtc
                            WishlistFootprintDateField.To -> state.dayEndIsoUtc
                        }

                        // Only the part before "T" seeds the date picker. For example,
                        // "yyyy-MM-ddTHH:mm" gives "yyyy-MM-dd". Text with no "T" is used whole.
                        val normalized = WishlistTimeTextRules.normalizeDatetimeText(rawText)
                        val initialDate = normalized
                            .substringBefore("T")
                            .ifBlank {
                                // An empty date part throws during composition rather than opening
                                // the picker with a guess.
                                throw IllegalArgumentException("WishlistFromFootprint: invalid date text '${rawText}'")
                            }

                        val title = when (pick) {
                            WishlistFootprintDateField.From -> stringResource(R.string.wishlist_from_footprint_date_title_from)
                            WishlistFootprintDateField.To -> stringResource(R.string.wishlist_from_footprint_date_title_to)
                        }

                        // Only the date portion of the existing text is replaced and its time is
                        // kept. Setting From goes through setDayStartIsoUtcAndAdjustDayEnd, while
                        // setting To only sets the end. The picker is closed afterwards.
                        fun pickDate(raw: Long) {
                            val isoDate = org.sysatra.core.ui.render.MillisToIsoDate(raw)
                            val nextIso = when (pick) {
                                WishlistFootprintDateField.From -> WishlistTimeTextRules.withDatetimeTextDate(state.dayStartIsoUtc, isoDate)
                                WishlistFootprintDateField.To -> WishlistTimeTextRules.withDatetimeTextDate(state.dayEndIsoUtc, isoDate)
                            }

                            when (pick) {
                                WishlistFootprintDateField.From -> model.setDayStartIsoUtcAndAdjustDayEnd(nextIso)
                                WishlistFootprintDateField.To -> model.setDayEndIsoUtc(nextIso)
                            }

                            datePick = null
                        }

                        DatePickerDialog(
                            initialIsoDate = initialDate,
                            title = title,
                            isZh = isZh,
                            timeZoneOffsetMillis = TimeZone.getDefault().getOffset(today),
                            fixedYearRange = null,
                            onSelectedDateMillis = { millis -> pickDate(millis) },
                            onDismiss = { datePick = null },
                            rememberKey = pick,
                        )
                    }

                    val timeField = timePick
                    if (timeField != null) {
                        val timeText = when (timeField) {
                            TimeField.From -> state.timeFromText
                            TimeField.To -> state.timeToText
                        }

                        // If the text has no "T", both substringBefore and substringAfter return
                        // the whole text, so date and time each hold the full string.
                        val date = timeText.substringBefore("T")
                        val time = timeText.substringAfter("T")

                        val parts = time.split(":")
                        // Missing or non-numeric hour or minute parts fall back to 0. For example,
                        // "...T9:5" opens at 9:05, and "...T" opens at 00:00.
                        val hh = parts.getOrNull(0)?.toIntOrNull() ?: 0
                        val mm = parts.getOrNull(1)?.toIntOrNull() ?: 0

                        val title = when (timeField) {
                            TimeField.From -> stringResource(R.string.wishlist_from_footprint_time_title_from)
                            TimeField.To -> stringResource(R.string.wishlist_from_footprint_time_title_to)
                        }

                        TimePickerDialog(
                            initialHour = hh,
                            initialMinute = mm,
                            title = title,
                            isZh = isZh,
                            onDismiss = { timePick = null },
                            onSelectedHourMinute = { selectedHour, selectedMinute ->
                                val nextTimeText = "$date" + "T" + "%02d:%02d".format(selectedHour, selectedMinute)

                                when (timeField) {
                                    TimeField.From -> model.setTimeFromText(nextTimeText)
                                    TimeField.To -> model.setTimeToText(nextTimeText)
                                }

                                timePick = null
                            },
                            rememberKey = timeField,
                        )
                    }
                }

                // Display name and region
                WishlistFootprintCard {
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_display_name_label),
                        style = SysaTraTypography.titleMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_display_name_subtitle),
                        style = SysaTraTypography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.wishlist_from_footprint_display_name_use_profile),
                            style = SysaTraTypography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(8.dp))
                        Switch(
                            checked = state.useProfileDisplayName,
                            onCheckedChange = { model.setUseProfileDisplayName(it) },
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Editing is disabled while the profile name is in use. The placeholder shows
                    // the profile name when there is one, or the generic text otherwise.
                    OutlinedTextField(
                        value = state.displayNameDraft,
                        onValueChange = { model.setDisplayName(it) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        enabled = !state.useProfileDisplayName,
                        placeholder = { Text(profileDisplayName ?: stringResource(R.string.wishlist_from_footprint_display_name_placeholder)) },
                        trailingIcon = {
                            IconButton(onClick = { model.clearDisplayName() }) {
                                Icon(
                                    imageVector = Icons.Outlined.Close,
                                    contentDescription = stringResource(R.string.wishlist_from_footprint_hint),
                                )
                            }
                        },
                    )

                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_region_title),
                        style = SysaTraTypography.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_region_subtitle),
                        style = SysaTraTypography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    WishlistFootprintRegionInput(
                        state = state,
                        model = model,
                        modifier = Modifier
                            .fillMaxWidth()
                            .onGloballyPositioned { captureCoordinates = it },
                    )
                }
            }

            // The bar appears only when something is selected, matching the Clear action in the
            // top bar.
            if (state.selected.isNotEmpty()) {
                WishlistFootprintBar(
                    state = state,
                    model = model,
                    profileDisplayName = profileDisplayName,
                )
            }
    }
}

/**
 * One labelled row with separate date and time buttons. When disabled, both buttons and the label
 * use the muted variant colors.
 */
@Composable
private fun WishlistFootprintTimeRow(
    label: String,
    isoDate: String,
    isoTime: String,
    enabled: Boolean,
    onOpenDate: () -> Unit,
    onOpenTime: () -> Unit,
) {
    // Half alpha marks the label as inactive, alongside the buttons' disabled colors.
    val baseColor = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
    val buttonContainerColor = if (enabled) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val buttonContentColor = if (enabled) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // Label, date and time are announced together, so a screen reader gives the whole
                // row in one phrase.
                contentDescription = "$label $isoDate $isoTime"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = "$label:", color = baseColor)
        Button(
            onClick = onOpenDate,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = buttonContainerColor,
                contentColor = buttonContentColor,
                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            ),
        ) {
            Text(text = isoDate)
        }
        Button(
            onClick = onOpenTime,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = buttonContainerColor,
                contentColor = buttonContentColor,
                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            ),
        ) {
            Text(text = isoTime)
        }
    }
}

/**
 * Zero or one selected name shows the bare label. Two or more append the count, for example "Label
 * (3)".
 */
@Composable
private fun estimateExecutorLabel(selected: List<String>): String {
    val count = selected.size
    return if (count <= 1) {
        stringResource(R.string.wishlist_from_footprint_task_executor_label)
    } else {
        "${stringResource(R.string.wishlist_from_footprint_task_executor_label)} ($count)"
    }
}

// Region picking part of the wishlist-from-footprint page: the title, the region query field,
// its clear action, and the row of picked region chips with their remove buttons and hint.

@Composable
fun wishlistFootprintPickContent(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
) {
    // This emits several sibling nodes with no wrapping layout, so the caller's container decides
    // how they stack and how far apart they sit.
    Text(stringResource(R.string.wishlist_footprint_pick), color = SysaTraColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the field take whatever width is left, so it narrows when the clear
        // button appears beside it.
        OutlinedTextField(
            value = state.regionQuery,
            onValueChange = model::onRegionQueryChange,
            placeholder = { Text(stringResource(R.string.wishlist_footprint_query_hint), fontSize = 14.sp) },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        // The clear button appears only when the query holds a non-whitespace character; a query
        // of spaces alone shows none.
        if (state.regionQuery.isNotBlank()) {
            TextButton(onClick = model::onClearRegionQuery) {
                Text(stringResource(R.string.wishlist_cancel), color = SysaTraColors.textSecondary, fontSize = 13.sp)
            }
        }
    }

    // 已选地区
    if (state.regions.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            state.regions.forEach { region ->
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(SysaTraColors.primary.copy(alpha = 0.14f))
                        .padding(start = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chip has start padding only; the 28 dp icon button supplies the space on
                    // the end side.
                    Text(region, color = SysaTraColors.textPrimary, fontSize = 13.sp)
                    // The chip passes its own text, so regions are identified by value rather than
                    // by position.
                    IconButton(onClick = { model.removeRegion(region) }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Default.Close, stringResource(R.string.wishlist_footprint_remove_region), tint = SysaTraColors.textSecondary, modifier = Modifier.size(14.dp))
                    }
                }
            }
        }
    }
    // This hint is always shown, even when no region is picked.
    Text(stringResource(R.string.wishlist_footprint_regions_hint), color = SysaTraColors.textSecondary, fontSize = 12.sp)
}

// Start and end date rows; tapping a row toggles its calendar open or closed.
@Composable
private fun WishlistFootprintDates(
    uiState: WishlistFromFootprintUiState,
    enabled: Boolean,
    accentColor: Long,
    model: WishlistFromFootprintViewModel,
    selectedField: MutableState<WishlistFootprintDateField?>,
) {
    Text(
        text = stringResource(R.string.wishlist_footprint_dates),
        color = SysaTraColors.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // Tapping the already selected row sets the field to null, closing its calendar.
    WishlistFootprintDateRow(
        label = stringResource(R.string.wishlist_footprint_start),
        millis = uiState.startMillis,
        selected = selectedField.value == WishlistFootprintDateField.Start,
        enabled = enabled,
        accentColor = accentColor,
        onClick = { selectedField.value = if (selectedField.value == WishlistFootprintDateField.Start) null else WishlistFootprintDateField.Start },
    )
    // Only one calendar can be open, since a single state holds the selected field; choosing End
    // closes Start.
    if (selectedField.value == WishlistFootprintDateField.Start) {
        // Picking a date does not clear the selected field, so the calendar stays open after a
        // choice.
        WishlistFootprintCalendar(selectedMillis = uiState.startMillis, onDateSelected = { millis -> model.setStart(millis) })
    }
    WishlistFootprintDateRow(
        label = stringResource(R.string.wishlist_footprint_end),
        millis = uiState.endMillis,
        selected = selectedField.value == WishlistFootprintDateField.End,
        enabled = enabled,
        accentColor = accentColor,
        onClick = { selectedField.value = if (selectedField.value == WishlistFootprintDateField.End) null else WishlistFootprintDateField.End },
    )
    if (selectedField.value == WishlistFootprintDateField.End) {
        WishlistFootprintCalendar(selectedMillis = uiState.endMillis, onDateSelected = { millis -> model.setEnd(millis) })
    }
}

// Results column; records its layout coordinates and restarts pointer handling when the row ids change.
@Composable
private fun WishlistFootprintContent(
    uiState: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    coordinatesState: MutableState<LayoutCoordinates?>,
    enabled: Boolean,
    accentColor: Long,
    label: String,
) {
    // The pointer handler restarts only when the list of row ids changes, so it never works
    // against stale rows; edits that keep the same ids leave a gesture in progress running.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coordinates -> coordinatesState.value = coordinates }
            .pointerInput(uiState.rows.map { it.id }, wishlistFootprintPointerInput(model)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Coordinates are null until the first layout pass reports them; writing them to state
        // then recomposes this call with the latest bounds.
        WishlistFootprintResults(
            uiState = uiState,
            model = model,
            coordinates = coordinatesState.value,
            enabled = enabled,
            accentColor = accentColor,
            label = label,
        )
    }
}

// Footprint results section: an optional status line, then the rows or the empty or loading state.
@Composable
private fun WishlistFootprintResults(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    coordinates: LayoutCoordinates,
    showLabels: Boolean,
    tint: Long,
    label: String,
) {
    // Branch order sets priority and the first match wins, so at most one status line shows. The
    // awaiting flags are compared with == true, so null counts as not awaiting.
    val statusLine =
        when {
            // The partial-coverage and awaiting-cities lines appear only when there are footprints
            // or rows for them to qualify.
            state.partialIndexedCoverage && (state.hasAnyFootprints || state.rows.isNotEmpty()) ->
                stringResource(R.string.wishlist_footprint_partial_indexed)
            state.awaitingCities && (state.hasAnyFootprints || state.rows.isNotEmpty()) ->
                stringResource(R.string.wishlist_footprint_awaiting_cities)
            (state.awaitingGps == true) ->
                stringResource(R.string.wishlist_footprint_awaiting_gps)
            (state.awaitingPlaces == true) ->
                stringResource(R.string.wishlist_footprint_awaiting_gps)
            else -> null
        }
    // With no status, neither the text nor its spacer is emitted, so the results start at the top.
    statusLine?.let {
        Text(it, color = SysaTraColors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
    }

    when (
        val presentation =
            wishlistFootprintPickPresentation(
                phase = state.phase,
                rowCount = state.rows.size,
                hasAnyFootprints = state.hasAnyFootprints,
                awaitingPlaces = state.awaitingPlaces,
                awaitingGps = state.awaitingGps,
                awaitingCities = state.awaitingCities,
            )
    ) {
        WishlistFootprintPickPresentation.Loading -> {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            Text(stringResource(R.string.wishlist_footprint_loading), color = SysaTraColors.textSecondary)
        }

        is WishlistFootprintPickPresentation.Empty -> {
            // The awaiting kinds are already covered by the status line above.
            if (presentation.kind != WishlistFootprintEmptyKind.AwaitingGps &&
                presentation.kind != WishlistFootprintEmptyKind.AwaitingPlaces
            ) {
                Text(
                    stringResource(
                        if (presentation.kind == WishlistFootprintEmptyKind.NoMatch) {
                            // NoMatch has its own text; every other non-awaiting kind uses the
                            // generic empty text.
                            R.string.wishlist_footprint_no_match
                        } else {
                            R.string.wishlist_footprint_empty
                        }
                    ),
                    color = SysaTraColors.textSecondary,
                )
            }
        }

        WishlistFootprintPickPresentation.Rows -> {
            // Selection is checked by row id, so rows sharing an id render as selected together.
            state.rows.forEachIndexed { index, row ->
                WishlistFootprintRow(
                    row = row,
                    selected = row.id in state.selected,
                    uris = state.uris,
                    tint = tint,
                    label = label,
                    coordinates = coordinates,
                    showLabels = showLabels,
                    model = model,
                )
                // Dividers go only between rows, never after the last one. For example, 3 rows
                // give 2 dividers and a single row gives none.
                if (index < state.rows.lastIndex) HorizontalDivider(color = SysaTraColors.border)
            }
        }
    }
}

@Composable
private fun WishlistFootprintRow(
    row: WishlistFootprintSourceRow,
    selected: Boolean,
    thumbUrls: Map<String, String>,
    listCoordinates: LayoutCoordinates?,
    compact: Boolean,
    nowMillis: Long,
    unlocatedTitle: String,
    viewModel: WishlistFromFootprintViewModel,
) {
    // All three values branch on the same sealed row type, so a new row kind must be added to each
    // when, or the build fails.
    val (title, subtitle, previewIds) =
        Triple(
            when (row) {
                is WishlistFootprintSourceRow.Visit -> row.row.cityName
                is WishlistFootprintSourceRow.Unlocated -> unlocatedTitle
            },
            when (row) {
                is WishlistFootprintSourceRow.Visit -> {
                    val visit = row.row.visit
                    // Both ends use the same nowMillis and compact flag, so the two labels are
                    // formatted alike.
                    val rangeLabel =
                        stringResource(
                            R.string.wishlist_footprint_range,
                            wishlistVisitDayLabel(visit.startMillis, nowMillis, compact),
                            wishlistVisitDayLabel(visit.endMillis, nowMillis, compact),
                        )
                    // When the count is not exact, the clipped string omits the number rather than
                    // showing a partial count.
                    if (visit.isExactAssetCount) {
                        stringResource(
                            R.string.wishlist_footprint_row_subtitle,
                            rangeLabel,
                            visit.assetCount,
                        )
                    } else {
                        stringResource(
                            R.string.wishlist_footprint_row_clipped,
                            rangeLabel,
                        )
                    }
                }
                is WishlistFootprintSourceRow.Unlocated -> {
                    // Unlocated rows label a single day, so only its start is shown instead of a
                    // range.
                    val day = row.day
                    stringResource(
                        R.string.wishlist_footprint_unlocated_subtitle,
                        wishlistVisitDayLabel(day.dayStartMillis, nowMillis, compact),
                        day.assetCount,
                    )
                }
            },
            when (row) {
                is WishlistFootprintSourceRow.Visit -> wishlistFootprintVisibleThumbs(row.row.representativeRefs)
                is WishlistFootprintSourceRow.Unlocated -> listOfNotNull(row.day.representativeId)
            },
        )
    // The placement callback sits before padding, so the reported coordinates cover the whole row,
    // vertical padding included. It runs on every placement, and listCoordinates may still be null
    // then.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    onFootprintRowPlaced(listCoordinates, viewModel, row, coordinates)
                }
                .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector =
                if (selected) {
                    Icons.Filled.CheckBox
                } else {
                    Icons.Outlined.CheckBoxOutlineBlank
                },
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (selected) SysaTraColors.primary else SysaTraColors.textTertiary,
        )
        Spacer(Modifier.width(8.dp))
        // Weight gives the text column whatever width is left after the 24 dp icon and 8 dp
        // spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = title,
                color = SysaTraColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = subtitle,
                color = SysaTraColors.textSecondary,
                fontSize = 12.sp,
            )
            // The thumbnail row is left out entirely when there are no preview ids. An unlocated
            // day has at most one, and none when its representativeId is null.
            if (previewIds.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    previewIds.forEach { id ->
                        val url = thumbUrls[id] ?: return@forEach
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 把本行在容器坐标系中的边界 [left, top, right, bottom] 报给 VM；容器坐标还没拿到时跳过。
 */
internal fun Modifier.reportFootprintRowBounds(
    container: LayoutCoordinates?,
    model: WishlistFromFootprintViewModel,
    row: WishlistFootprintSourceRow,
): Modifier = this.onGloballyPositioned { c ->
    val p = container ?: return@onGloballyPositioned
    // Maps this row's origin into the container's coordinates. A row at (0, 120) that is 360×56
    // reports the frame (0, 120, 360, 176).
    val topLeft = p.localPositionOf(c, Offset.Zero)
    model.rememberFrame(
        row.id,
        WishlistFootprintRowFrame(
            topLeft.x,
            topLeft.y,
            topLeft.x + c.size.width,
            topLeft.y + c.size.height,
        ),
    )
}

/**
 * Bottom bar with the selection status, a select-all toggle, submit, and an optional scan action.
 */
@Composable
private fun WishlistFootprintBar(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    sourceIdentity: String,
) {
    // Empty rows give false, so an empty list never reads as "all selected". Duplicate ids
    // collapse in the set. Extra ids in selected do not block true.
    val allSelected = state.rows.map { it.id }.toSet().let { ids ->
        ids.isNotEmpty() && state.selected.containsAll(ids)
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .background(SysaTraColors.surface)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (state.swipeArmed) {
                    stringResource(R.string.wishlist_footprint_swiping)
                } else {
                    stringResource(R.string.wishlist_footprint_selected, state.selected.size)
                },
                color = if (state.swipeArmed) SysaTraColors.primary else SysaTraColors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = model::toggleAll) {
                footprintToggleLabel(allSelected)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = { submitFootprintSelection(model, sourceIdentity) },
                modifier = Modifier.weight(1f),
            ) { submitButtonLabel() }
            // Without a scan, only the submit button shows, and its weight lets it fill the whole
            // row.
            if (state.hasScan) {
                OutlinedButton(
                    onClick = model::showConfirm,
                    modifier = Modifier.weight(1f),
                ) { scanButtonLabel() }
            }
        }
    }
}

@Composable private fun wishlistFootprintBarButtonLabel(allSelected: Boolean, scope: RowScope) { Text(text = stringResource(if (allSelected) R.string.wishlist_footprint_deselect_all else R.string.wishlist_footprint_select_all)) }

/**
 * Forwards the code unchanged to the view model.
 */
private fun wishlistFootprintBarScan(model: WishlistFromFootprintViewModel, code: String) { model.scan(code) }

/**
 * The scanning state offers no button, so the user cannot leave it from here.
 */
@Composable
private fun WishlistFootprintScanning() {
    // spacedBy with CenterVertically keeps 12.dp gaps and centres the whole group vertically in
    // the padded screen.
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Text(text = stringResource(R.string.wishlist_footprint_scanning), color = SysaTraColors.textSecondary)
    }
}

/**
 * Both actions come from the caller; this composable only labels them as pick-album and back.
 */
@Composable
private fun WishlistFootprintNoGps(onPrimaryClick: () -> Unit, onSecondaryClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = stringResource(R.string.wishlist_footprint_no_gps_title), color = SysaTraColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(text = stringResource(R.string.wishlist_footprint_no_gps_message), color = SysaTraColors.textSecondary)
        Button(onClick = onPrimaryClick) { Text(text = stringResource(R.string.wishlist_footprint_pick_album)) }
        OutlinedButton(onClick = onSecondaryClick) { Text(text = stringResource(R.string.wishlist_footprint_back)) }
    }
}

@Composable
private fun WishlistFootprintDateRow(
    label: String,
    millis: Long,
    done: Boolean,
    opened: Boolean,
    now: Long,
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the label all the leftover width, which pushes the day text and the
            // arrow to the end of the row.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = SysaTraColors.TextPrimary,
            )
            // The time is passed in as now rather than read here, so the day label follows the
            // caller's clock.
            Text(
                text = wishlistVisitDayLabel(millis, now, done),
                color = SysaTraColors.TextSecondary,
            )
            // The arrow points up while the date picker is open.
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.rotate(if (opened) 180f else 0f),
                tint = SysaTraColors.TextTertiary,
            )
        }
    }
}

@Composable
fun WishlistFootprintCard(
    content: @Composable () -> Unit,
) {
    // Clip comes before background so the surface colour is cut to the rounded corners, and
    // padding comes after it so the colour also fills the 16dp inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SysaTraColors.Surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        content()
    }
}

/** Which end of the date range the picker edits. */
private enum class WishlistFootprintDateField { From, To }

/** Which end of the time-of-day range the picker edits. */
private enum class TimeField { From, To }
