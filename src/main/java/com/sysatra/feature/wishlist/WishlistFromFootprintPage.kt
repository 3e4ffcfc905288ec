/*
 * Drives a multi-step sheet that turns footprint visits into a new wishlist. The user picks
 * regions, dates and visit rows and starts a scan. They then confirm each day's stations through a
 * place picker and finish either through an AI draft preview or a name-and-category form. All
 * state comes from WishlistFromFootprintViewModel.uiState: the composables here only read it and
 * turn user actions into model calls, and the page chooses the step body from state.step. The pick
 * list reports each row's bounds to the model alongside a pointer handler on the list. Dialogs for
 * credit spending, recharge and quota are layered over the step body in the same Box.
 */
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
import androidx.compose.material.icons.outlined.Map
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import com.sysatra.feature.map.TiandituMap
import com.sysatra.feature.map.TiandituMarker
import com.sysatra.feature.map.TiandituPoint
import com.sysatra.feature.map.TiandituPolyline
import com.sysatra.feature.wishlist.domain.WishlistAiDraftSpec
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.WishlistFootprintCluster
import com.sysatra.feature.wishlist.domain.WishlistFootprintConfirmSpec
import com.sysatra.feature.wishlist.domain.WishlistFootprintPickerDirection
import com.sysatra.feature.wishlist.domain.WishlistFootprintTimelineItem
import com.sysatra.feature.wishlist.domain.WishlistFromFootprintSpec
import com.sysatra.feature.wishlist.domain.wishlistFootprintDayGroups
import com.sysatra.feature.wishlist.domain.wishlistFootprintMapStops
import com.sysatra.feature.wishlist.domain.wishlistFootprintOrdinals
import java.time.ZoneId
import java.util.Locale
import java.util.TimeZone

/**
 * Entry point of the sheet. route and canContinue are recomputed from the current state on every
 * recomposition, so they always follow the latest confirmed and ignored sets. session keys the
 * model.open call: a new session value re-runs it, and recompositions with the same value do not.
 * onLockDismiss receives true while scanning, saving or generating a draft and false otherwise. It
 * is sent again whenever any of those three values changes.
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
    // Collects the model's state only while the lifecycle is at least started. Every read of state
    // below recomposes when the value changes.
    val state by model.uiState.collectAsStateWithLifecycle()
    // The same resolved text serves as the title of unlocated rows and is also passed down as the
    // argument of model.scan from the selection bar.
    val unknown = stringResource(R.string.wishlist_footprint_unknown)
    // Built again on every pass and not remembered. The header's generate button and the
    // ConfirmHold body are both fed from this one list, so they see the same stations.
    val route = wishlistFootprintRouteClusters(
        state.scannedClusters,
        state.injectedClusters,
        state.unlocatedDays,
        state.confirmed,
    )
    // Gates only the header generate button. The continue button inside WishlistFootprintConfirm
    // calls the same function again with the same three inputs, so both agree.
    val canContinue = wishlistFootprintCanContinue(
        route,
        state.confirmed,
        state.ignored,
    )
    val context = LocalContext.current
    // Resolved during composition because the model's create calls run from click handlers, where
    // stringResource cannot be called. The model receives it as a plain string.
    val needPlace = stringResource(R.string.wishlist_footprint_need_place)
    // Keyed on session only, so the model is opened once per session value and not on each state
    // change.
    LaunchedEffect(session) {
        model.open(session)
    }
    // Keys on all three inputs of the Boolean, so any change re-sends it. Scanning alone is enough
    // for true, even when nothing is saving or generating.
    LaunchedEffect(state.step, state.saving, state.generatingDraft) {
        onLockDismiss(state.step == WishlistFootprintStep.Scanning || state.saving || state.generatingDraft)
    }
    // consumeFinished runs before onCreated, so the model is asked to drop the id before the host
    // acts on it. If that clears finishedId, the effect restarts with null and its let block is
    // skipped, so onCreated fires once per id.
    LaunchedEffect(state.finishedId) {
        state.finishedId?.let {
            model.consumeFinished()
            onCreated(it)
        }
    }
    // Takes 92% of the available height above the navigation bar. Children drawn later in this Box
    // (the picker and the dialogs) appear on top of the step column.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.92f)
            .navigationBarsPadding(),
    ) {
        // The header row sits at the top and the chosen step body fills the rest. Each weighted
        // body gets weight(1f) so the header keeps its natural height.
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back handling depends on the step. Meta and AiPreview both return to the confirm
                // step, and ConfirmHold returns to pick. Pick and NoGps leave through onBack.
                // Scanning never gets here because the button is disabled during that step, and
                // also while saving or generating a draft.
                TextButton(
                    onClick = {
                        if (state.step == WishlistFootprintStep.Meta) {
                            model.backToConfirm()
                        } else if (state.step == WishlistFootprintStep.AiPreview) {
                            model.backToConfirm()
                        } else if (state.step == WishlistFootprintStep.ConfirmHold) {
                            model.backToPick()
                        } else {
                            onBack()
                        }
                    },
                    enabled = !state.saving && !state.generatingDraft && state.step != WishlistFootprintStep.Scanning,
                ) {
                    // The label follows the same step mapping as the onClick above, so the text
                    // matches the action taken.
                    footprintBackButtonLabel(state)
                }
                // Title per step. Pick, Scanning and NoGps share the generic create-from-footprint
                // title through the else branch.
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
                // This button and the AI bar below both call requestAiDraft.
                if (state.step == WishlistFootprintStep.ConfirmHold) {
                    // Enabled by canContinue, while the AI bar under the confirm body is enabled
                    // by hasScan and not generatingDraft. The two entry points can therefore
                    // differ in whether they are enabled at the same moment.
                    TextButton(
                        onClick = { model.requestAiDraft() },
                        enabled = canContinue,
                    ) {
                        Text(text = stringResource(R.string.wishlist_footprint_generate))
                    }
                }
                if (state.step == WishlistFootprintStep.AiPreview) {
                    // Checks the draft title and the number of stops. It is evaluated on every
                    // pass, so editing the draft re-enables or disables the button at once.
                    val can = wishlistAiDraftCanCreate(state.draft.title, state.draft.stops.size)
                    // Creates the list from the AI draft, passing the need-place text. The button
                    // is also disabled while saving or generating, so a second tap cannot start a
                    // second create.
                    TextButton(
                        onClick = { model.createFromDraft(needPlace) },
                        enabled = can && !state.saving && !state.generatingDraft,
                    ) {
                        generateButtonLabel(state)
                    }
                }
                if (state.step == WishlistFootprintStep.Meta) {
                    // A name made only of whitespace counts as blank, so it keeps the create
                    // button disabled just like an empty name.
                    TextButton(
                        onClick = { model.createList(needPlace) },
                        enabled = !state.saving && state.metaName.isNotBlank(),
                    ) {
                        generateButtonLabel(state)
                    }
                }
            }
            // Picks the body for the current step. Weighted bodies take all space left under the
            // header, while Scanning and NoGps fill the column themselves.
            when (state.step) {
                WishlistFootprintStep.Meta -> WishlistFootprintMeta(
                    state = state,
                    model = model,
                    modifier = Modifier.weight(1f),
                )

                WishlistFootprintStep.AiPreview -> WishlistAiDraftPreview(
                    state = state,
                    viewModel = model,
                    modifier = Modifier.weight(1f),
                )

                // The confirm list takes weight(1f) and scrolls, so the AI bar placed after it
                // stays pinned below the list and does not scroll away.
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

                // From NoGps the primary action leaves for manual creation through the host, and
                // the secondary one returns to pick inside this sheet.
                WishlistFootprintStep.NoGps -> WishlistFootprintNoGps(
                    onPrimaryClick = onManualCreate,
                    onSecondaryClick = { model.backToPick() },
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
        // Copied to a local so the null check and the call use the same value. Because it is drawn
        // after the step column and fills the Box, the picker covers the whole sheet body while it
        // is set.
        val picker = state.picker
        if (picker != null) {
            WishlistFootprintPicker(
                current = picker,
                uris = state.uris,
                model = model,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Asks before spending on a generation. free selects both the title and the message.
        // Tapping outside and tapping cancel both go to dismissCreditConfirm, and only the confirm
        // button calls confirmCreditSpend.
        if (state.creditConfirm) {
            val free = state.creditKind == WishlistDraftCreditKind.Free
            AlertDialog(
                onDismissRequest = { model.dismissCreditConfirm() },
                confirmButton = {
                    TextButton(onClick = { model.confirmCreditSpend() }) {
                        Text(text = stringResource(R.string.wishlist_confirm))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { model.dismissCreditConfirm() }) {
                        Text(text = stringResource(R.string.wishlist_cancel))
                    }
                },
                title = { aiConfirmTitle(free) },
                text = { aiSpendMessage(free, WishlistAiDraftSpec.COST_PER_GENERATION, state) },
            )
        }
        if (state.showRecharge) {
            // Read once into a local, and the message lambda uses that value for the dialog text.
            val creditBalance = state.creditBalance
            // The recharge button closes this dialog in the model before handing control to
            // onUpgrade, so the dialog is not left showing when the host moves on.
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
                title = { Text(text = stringResource(R.string.wishlist_ai_recharge)) },
                text = { aiInsufficientMessage(creditBalance) },
            )
        }
        // Composed on every pass with state.quota. Each of its actions calls clearQuota before the
        // host callback, so the quota state is cleared first whichever way the user leaves.
        WishlistQuotaDialog(
            recovery = state.quota,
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
 * Body of the Pick step: a scrolling column of cards and results, plus a selection bar under it.
 * Vertical scrolling is turned off while swipeArmed is set, so drags reach the list's pointer
 * handler instead of scrolling the column.
 */
@Composable
private fun WishlistFootprintPick(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    unknown: String,
    modifier: Modifier = Modifier,
) {
    // Which date row has its calendar open. This is UI-only state kept here rather than in the
    // model, and null means both calendars are closed.
    val dateField = remember { mutableStateOf<WishlistFootprintDateField?>(null) }
    // Filled by WishlistFootprintContent with the results column's layout coordinates. Rows
    // measure their bounds against it, and it stays null until the first layout pass.
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        // weight(1f) makes the scrolling part take the height left over by the bar, so the bar
        // stays visible under it.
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
            WishlistFootprintCard {
                wishlistFootprintPickContent(state = state, model = model)
            }
            WishlistFootprintCard {
                WishlistFootprintDates(uiState = state, model = model, selectedField = dateField)
            }
            WishlistFootprintContent(
                uiState = state,
                model = model,
                coordinatesState = coordinates,
                label = unknown,
            )
        }
        // The bar appears only when something is selected.
        if (state.selected.isNotEmpty()) {
            WishlistFootprintBar(
                state = state,
                model = model,
                sourceIdentity = unknown,
            )
        }
    }
}

// Region picking part of the wishlist-from-footprint page: the title, the region query field,
// its clear action, and the row of picked region chips with their remove buttons and hint.

@Composable
fun wishlistFootprintPickContent(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
) {
    Text(stringResource(R.string.wishlist_footprint_pick), color = SysaTraColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The IME Done action calls addRegion with no argument, so the model adds whatever query
        // it already holds from setRegionQuery.
        OutlinedTextField(
            value = state.regionQuery,
            onValueChange = model::setRegionQuery,
            placeholder = { Text(stringResource(R.string.wishlist_footprint_query_hint), fontSize = 14.sp) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { model.addRegion() }),
            modifier = Modifier.weight(1f),
        )
        // The clear action appears only for a non-blank query. It resets the query through the
        // model instead of clearing the field locally, because the field shows state.regionQuery.
        if (state.regionQuery.isNotBlank()) {
            TextButton(onClick = { model.setRegionQuery("") }) {
                Text(stringResource(R.string.wishlist_cancel), color = SysaTraColors.textSecondary, fontSize = 13.sp)
            }
        }
    }

    // 已选地区
    if (state.regions.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // One chip per picked region. Its remove button passes the region string itself to
            // removeRegion.
            state.regions.forEach { region ->
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(SysaTraColors.primary.copy(alpha = 0.14f))
                        .padding(start = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(region, color = SysaTraColors.textPrimary, fontSize = 13.sp)
                    IconButton(onClick = { model.removeRegion(region) }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Default.Close, stringResource(R.string.wishlist_footprint_remove_region), tint = SysaTraColors.textSecondary, modifier = Modifier.size(14.dp))
                    }
                }
            }
        }
    }
    // The hint is shown whether or not any region has been picked.
    Text(stringResource(R.string.wishlist_footprint_regions_hint), color = SysaTraColors.textSecondary, fontSize = 12.sp)
}

// Start and end date rows; tapping a row toggles its calendar open or closed.
@Composable
private fun WishlistFootprintDates(
    uiState: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    selectedField: MutableState<WishlistFootprintDateField?>,
) {
    Text(
        text = stringResource(R.string.wishlist_footprint_dates),
        color = SysaTraColors.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // A language check on the default locale, passed as the flag of wishlistVisitDayLabel. The
    // results rows and the confirm day headers pass it in the same way.
    val isZh = Locale.getDefault().language == "zh"
    // Remembered once, so the relative day labels use the time of the first composition and do not
    // shift on later recompositions.
    val now = remember { System.currentTimeMillis() }
    WishlistFootprintDateRow(
        label = stringResource(R.string.wishlist_footprint_start),
        millis = uiState.startMillis,
        done = isZh,
        opened = selectedField.value == WishlistFootprintDateField.Start,
        now = now,
        onClick = { selectedField.value = if (selectedField.value == WishlistFootprintDateField.Start) null else WishlistFootprintDateField.Start },
    )
    if (selectedField.value == WishlistFootprintDateField.Start) {
        // The picked date goes straight to the model. The field is not reset here, so the calendar
        // stays open after a pick until its row is tapped again.
        WishlistFootprintCalendar(epochMillis = uiState.startMillis, onPick = { millis -> model.setStart(millis) })
    }
    WishlistFootprintDateRow(
        label = stringResource(R.string.wishlist_footprint_end),
        millis = uiState.endMillis,
        done = isZh,
        opened = selectedField.value == WishlistFootprintDateField.End,
        now = now,
        onClick = { selectedField.value = if (selectedField.value == WishlistFootprintDateField.End) null else WishlistFootprintDateField.End },
    )
    if (selectedField.value == WishlistFootprintDateField.End) {
        // Same as the start calendar, but picks go to setEnd.
        WishlistFootprintCalendar(epochMillis = uiState.endMillis, onPick = { millis -> model.setEnd(millis) })
    }
}

// Results column; records its layout coordinates and restarts pointer handling when the row ids change.
@Composable
private fun WishlistFootprintContent(
    uiState: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    coordinatesState: MutableState<LayoutCoordinates?>,
    label: String,
) {
    // Storing the coordinates in state recomposes the results, so rows compute their frames
    // against this column. The pointerInput key is the list of row ids. List equality is by
    // content, so the gesture coroutine restarts only when ids are added, removed or reordered.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coordinates -> coordinatesState.value = coordinates }
            .pointerInput(uiState.rows.map { it.id }) { awaitSwipeGestures(model) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WishlistFootprintResults(
            state = uiState,
            model = model,
            coordinates = coordinatesState.value,
            label = label,
        )
    }
}

// Footprint results section: an optional status line, then the rows or the empty or loading state.
@Composable
private fun WishlistFootprintResults(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    coordinates: LayoutCoordinates?,
    label: String,
) {
    val isZh = Locale.getDefault().language == "zh"
    val now = remember { System.currentTimeMillis() }
    // The first matching case wins. Partial-index coverage beats awaiting-cities, and both need
    // footprints or rows to exist. awaitingGps and awaitingPlaces are compared with == true, so
    // null counts as false. Example: partialIndexedCoverage and awaitingCities both true with
    // three rows gives the partial-indexed message.
    val statusLine =
        when {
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
    // The line and its 8 dp spacer are shown only when a status was chosen, so nothing is added
    // otherwise.
    statusLine?.let {
        Text(it, color = SysaTraColors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
    }

    // The domain function decides between loading, empty and rows from phase, row count and the
    // awaiting flags. This when only renders its choice.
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
            // Each row receives the same coordinates, the same now and the same locale flag, so
            // all rows share one time base and one frame origin.
            state.rows.forEachIndexed { index, row ->
                WishlistFootprintRow(
                    row = row,
                    selected = row.id in state.selected,
                    thumbUrls = state.uris,
                    listCoordinates = coordinates,
                    compact = isZh,
                    nowMillis = now,
                    unlocatedTitle = label,
                    viewModel = model,
                )
                // A divider goes only between rows, so none follows the last one.
                if (index < state.rows.lastIndex) HorizontalDivider(color = SysaTraColors.border)
            }
        }
    }
}

/**
 * One visit or unlocated day in the pick list. It shows a checkbox state, a title, a subtitle and
 * a few thumbnails, and reports its bounds to the model. The row has no click handler; the only
 * input on the list is the pointer handler on the enclosing column.
 */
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
    // All three values are chosen by row kind in one place. A visit uses its city name, its date
    // range and its representative refs. An unlocated day uses the passed title, its single day
    // label and at most one representative id.
    val (title, subtitle, previewIds) =
        Triple(
            when (row) {
                is WishlistFootprintSourceRow.Visit -> row.row.cityName
                is WishlistFootprintSourceRow.Unlocated -> unlocatedTitle
            },
            when (row) {
                is WishlistFootprintSourceRow.Visit -> {
                    val visit = row.row.visit
                    val rangeLabel =
                        stringResource(
                            R.string.wishlist_footprint_range,
                            wishlistVisitDayLabel(visit.startMillis, nowMillis, compact),
                            wishlistVisitDayLabel(visit.endMillis, nowMillis, compact),
                        )
                    // With an exact asset count the subtitle shows the range and the count.
                    // Otherwise it uses the clipped text, which gets only the range.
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
    // The bounds modifier comes before padding, so the reported frame includes the 8 dp of
    // vertical padding.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .reportFootprintRowBounds(listCoordinates, viewModel, row)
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
    // Converts the row's origin into the container's coordinate space, in pixels. Example: a row
    // placed at (0, 240) in the container with size 1080 by 160 reports the frame (0, 240, 1080,
    // 400).
    val topLeft = p.localPositionOf(c, Offset.Zero)
    // Keyed by row.id. onGloballyPositioned fires again whenever the row's placement changes, so
    // frames are reported again after layout changes or scrolling.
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
 * Bottom bar of the Pick step. It shows the selection count or the swiping notice, a select-all
 * toggle, the scan button, and a confirm button once a scan exists.
 */
@Composable
private fun WishlistFootprintBar(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    sourceIdentity: String,
) {
    // True only when there is at least one row and every row id is selected. Selected ids with no
    // matching row do not count against it. Example: rows {a, b} with selected {a, b, c} gives
    // true; no rows gives false.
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
            // While a swipe is armed the count is replaced by the swiping notice in the primary
            // colour.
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
            // The label is derived from allSelected, while the model decides what toggleAll does.
            TextButton(onClick = model::toggleAll) {
                wishlistFootprintBarButtonLabel(allSelected, this)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Scanning passes the identity string received from the page, which is the resolved
            // unknown-place text.
            Button(
                onClick = { wishlistFootprintBarScan(model, sourceIdentity) },
                modifier = Modifier.weight(1f),
            ) { Text(text = stringResource(R.string.wishlist_footprint_scan)) }
            // Confirm becomes available only after a scan exists. It moves to the ConfirmHold step
            // through showConfirm.
            if (state.hasScan) {
                OutlinedButton(
                    onClick = model::showConfirm,
                    modifier = Modifier.weight(1f),
                ) { Text(text = stringResource(R.string.wishlist_footprint_confirm_title)) }
            }
        }
    }
}

/**
 * Shows deselect-all when every row is selected and select-all otherwise.
 */
@Composable private fun wishlistFootprintBarButtonLabel(allSelected: Boolean, scope: RowScope) { Text(text = stringResource(if (allSelected) R.string.wishlist_footprint_deselect_all else R.string.wishlist_footprint_select_all)) }

/**
 * Forwards the identity string to model.scan.
 */
private fun wishlistFootprintBarScan(model: WishlistFromFootprintViewModel, code: String) { model.scan(code) }

/**
 * Centered progress screen for the Scanning step. During this step the header's back button is
 * disabled.
 */
@Composable
private fun WishlistFootprintScanning() {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Text(text = stringResource(R.string.wishlist_footprint_scanning), color = SysaTraColors.textSecondary)
    }
}

/**
 * Shown when the scan finds no location data. It offers manual creation from an album or a return
 * to pick.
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

/**
 * One clickable date row: label, relative day text and an arrow. done is the locale flag passed to
 * wishlistVisitDayLabel.
 */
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
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = SysaTraColors.TextPrimary,
            )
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

/**
 * Shared rounded card. It clips before drawing the background so the corners are cut, and spaces
 * children 12 dp apart.
 */
@Composable
fun WishlistFootprintCard(
    content: @Composable () -> Unit,
) {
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
private enum class WishlistFootprintDateField { Start, End }

/**
 * The when is an expression with no else branch, so every step must be listed. A new step fails to
 * compile until it gets a label here.
 */
@Composable
private fun footprintBackButtonLabel(state: WishlistFromFootprintUiState) {
    val label =
        when (state.step) {
            WishlistFootprintStep.Pick,
            WishlistFootprintStep.Scanning,
            WishlistFootprintStep.NoGps,
            -> stringResource(R.string.wishlist_cancel)
            WishlistFootprintStep.ConfirmHold -> stringResource(R.string.wishlist_back)
            WishlistFootprintStep.Meta,
            WishlistFootprintStep.AiPreview,
            -> stringResource(R.string.wishlist_footprint_previous)
        }
    Text(label)
}

/**
 * Shared by the AiPreview and Meta header buttons. While saving it shows a small spinner instead
 * of the text; the buttons themselves are disabled then as well.
 */
@Composable
private fun generateButtonLabel(state: WishlistFromFootprintUiState) {
    if (state.saving) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(stringResource(R.string.wishlist_footprint_generate))
    }
}

/**
 * The free-trial flag selects between the confirm title and the spend title.
 */
@Composable
private fun aiConfirmTitle(isFreeTrial: Boolean) {
    Text(stringResource(if (isFreeTrial) R.string.wishlist_ai_confirm_title else R.string.wishlist_ai_spend_title))
}

/**
 * A free generation shows the remaining free count against the daily limit. A paid one shows the
 * cost, plus the balance when it is known. Example: balance null shows the cost-only message;
 * balance 7 shows the cost and 7.
 */
@Composable
private fun aiSpendMessage(
    isFreeTrial: Boolean,
    credits: Int,
    state: WishlistFromFootprintUiState,
) {
    val text =
        if (isFreeTrial) {
            stringResource(R.string.wishlist_ai_free_confirm, state.creditFreeRemaining, WishlistAiDraftSpec.DAILY_FREE_LIMIT)
        } else {
            val balance = state.creditBalance
            if (balance == null) {
                stringResource(R.string.wishlist_ai_spend_message, credits)
            } else {
                stringResource(R.string.wishlist_ai_spend_message_balance, credits, balance)
            }
        }
    Text(text)
}

/** Text of the recharge prompt: the credits one generation needs, and the balance when known. */
@Composable
private fun aiInsufficientMessage(balance: Int?) {
    // Uses the same per-generation constant as the spend message, so both prompts quote the same
    // cost.
    val required = WishlistAiDraftSpec.COST_PER_GENERATION
    val text =
        if (balance == null) {
            stringResource(R.string.wishlist_ai_insufficient_unknown, required)
        } else {
            stringResource(R.string.wishlist_ai_insufficient_message, required, balance)
        }
    Text(text)
}

/** Step Meta: name, intro, route switch and category of the list to create. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WishlistFootprintMeta(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    modifier: Modifier = Modifier,
) {
    // imePadding keeps the focused field above the keyboard inside the scroll. Every input is
    // disabled while saving.
    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = state.metaName,
            onValueChange = model::setMetaName,
            label = { Text(stringResource(R.string.wishlist_edit_name_label)) },
            singleLine = true,
            enabled = !state.saving,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.metaIntro,
            onValueChange = model::setMetaIntro,
            label = { Text(stringResource(R.string.wishlist_footprint_intro)) },
            minLines = 3,
            enabled = !state.saving,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(text = stringResource(R.string.wishlist_edit_route), color = SysaTraColors.textPrimary, fontSize = 16.sp)
                Text(text = stringResource(R.string.wishlist_edit_route_hint), color = SysaTraColors.textTertiary, fontSize = 12.sp)
            }
            Switch(
                checked = state.routeEnabled,
                onCheckedChange = model::setRouteEnabled,
                enabled = !state.saving,
            )
        }
        Text(text = stringResource(R.string.wishlist_category), color = SysaTraColors.textSecondary, fontSize = 13.sp)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per WishlistCategory entry. A chip is selected when state.categoryWire
            // equals that entry's wire value, so at most one shows selected.
            WishlistCategory.entries.forEach { category ->
                FilterChip(
                    selected = state.categoryWire == category.wire,
                    onClick = { model.setCategory(category.wire) },
                    label = { Text(wishlistCategoryLabel(category)) },
                    enabled = !state.saving,
                )
            }
        }
        // A field error is shown before a save error, and both can appear together.
        state.fieldError?.let { error ->
            Text(text = wishlistDraftErrorText(error), color = SysaTraColors.error)
        }
        state.saveError?.let { error ->
            Text(
                text = wishlistAddPlaceFailureText(error).ifBlank { stringResource(R.string.wishlist_error_unknown) },
                color = SysaTraColors.error,
            )
        }
    }
}

/**
 * Step ConfirmHold: the route map, then the stations of each day, each opening the place picker,
 * with ignore and per-day bulk adoption; the continue button leads to Meta.
 */
@Composable
private fun WishlistFootprintConfirm(
    state: WishlistFromFootprintUiState,
    route: List<WishlistFootprintCluster>,
    model: WishlistFromFootprintViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val isZh = Locale.getDefault().language == "zh"
    val now = remember { System.currentTimeMillis() }
    val unknown = stringResource(R.string.wishlist_footprint_unknown)
    // Groups, ordinals and map stops are all derived again from route on each pass. Ordinals are
    // computed once and shared by the map markers and the station rows, so both show the same
    // numbers.
    val groups = wishlistFootprintDayGroups(route, state.unlocatedDays, state.confirmed, ZoneId.systemDefault())
    val ordinals = wishlistFootprintOrdinals(route)
    val stops = wishlistFootprintMapStops(route, state.confirmed, state.ignored, ordinals)
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The map is drawn only when there is at least one stop.
        if (stops.isNotEmpty()) {
            TiandituMap(
                points = stops.map { TiandituPoint(it.latitude, it.longitude) } +
                    state.routeLegs.flatMap { leg -> leg.points.map { TiandituPoint(it.first, it.second) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(WishlistFootprintConfirmSpec.MAP_HEIGHT_DP.dp)
                    .clip(RoundedCornerShape(WishlistFootprintConfirmSpec.MAP_CORNER_DP.dp)),
                markers = stops.map { stop ->
                    TiandituMarker(
                        id = stop.clusterId,
                        latitude = stop.latitude,
                        longitude = stop.longitude,
                        number = stop.ordinal,
                        diameter = WishlistFootprintConfirmSpec.MARKER_DIAMETER_DP.dp,
                    )
                },
                polylines = state.routeLegs.map { leg ->
                    TiandituPolyline(
                        points = leg.points.map { TiandituPoint(it.first, it.second) },
                        dashed = leg.dashed,
                        width = if (leg.dashed) 3.dp else 4.dp,
                    )
                },
                interactive = false,
                onMarkerClick = { model.openPicker(it) },
            )
        }
        if (state.routeSpanNotice) {
            Text(text = stringResource(R.string.wishlist_footprint_route_span_notice), color = SysaTraColors.textSecondary, fontSize = 12.sp)
        }
        groups.forEach { group ->
            val collapsed = group.id in state.collapsedGroups
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = wishlistVisitDayLabel(group.dayStartMillis, now, isZh),
                    modifier = Modifier.weight(1f),
                    color = SysaTraColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The group being bulk-adopted shows a spinner instead of its button. While any
                // bulk adoption runs, the other groups' buttons are disabled, and groups without
                // stations get no button.
                if (state.bulkGroupId == group.id) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else if (group.stations.isNotEmpty()) {
                    TextButton(
                        onClick = { model.bulkAdopt(group.id) },
                        enabled = state.bulkGroupId == null,
                    ) {
                        Text(text = stringResource(R.string.wishlist_footprint_bulk_adopt))
                    }
                }
                IconButton(onClick = { model.toggleCollapsed(group.id) }) {
                    Icon(
                        imageVector = Icons.Outlined.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.rotate(if (collapsed) 0f else 180f),
                        tint = SysaTraColors.textTertiary,
                    )
                }
            }
            // The undecided notice shows only under the group named by bulkNoticeGroupId, and only
            // with a positive count.
            if (state.bulkNoticeGroupId == group.id && state.bulkNoticeCount > 0) {
                Text(
                    text = stringResource(R.string.wishlist_footprint_bulk_undecided, state.bulkNoticeCount),
                    color = SysaTraColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            if (!collapsed) {
                // Station titles prefer the confirmed place name, then the cluster's city name,
                // then the unknown text; the thumbnail comes from the first media item. Day items
                // always use the unknown text, with no ordinal, and never count as confirmed.
                group.items.forEach { item ->
                    when (item) {
                        is WishlistFootprintTimelineItem.Station -> WishlistFootprintStationRow(
                            title = state.confirmed[item.id]?.name ?: item.cluster.cityName ?: unknown,
                            ordinal = ordinals[item.id],
                            thumbUrl = item.cluster.media.firstOrNull()?.let { state.uris[it.id] },
                            confirmed = state.confirmed[item.id] != null,
                            ignored = item.id in state.ignored,
                            onOpen = { model.openPicker(item.id) },
                            onToggleIgnore = { model.toggleIgnore(item.id) },
                        )
                        is WishlistFootprintTimelineItem.Day -> WishlistFootprintStationRow(
                            title = unknown,
                            ordinal = null,
                            thumbUrl = item.day.representativeId?.let { state.uris[it] },
                            confirmed = false,
                            ignored = item.id in state.ignored,
                            onOpen = { model.openPicker(item.id) },
                            onToggleIgnore = { model.toggleIgnore(item.id) },
                        )
                    }
                }
            }
            HorizontalDivider(color = SysaTraColors.border)
        }
        Button(
            onClick = {
                model.continueConfirmed(
                    context.getString(R.string.wishlist_footprint_default_name),
                    context.getString(R.string.wishlist_footprint_default_name_month),
                )
            },
            enabled = !state.saving && wishlistFootprintCanContinue(route, state.confirmed, state.ignored),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = stringResource(R.string.wishlist_from_footprint_review_next))
        }
    }
}

/**
 * One station or day line in the confirm list. An ignored line cannot be tapped open, but its
 * restore button stays active.
 */
@Composable
private fun WishlistFootprintStationRow(
    title: String,
    ordinal: Int?,
    thumbUrl: String?,
    confirmed: Boolean,
    ignored: Boolean,
    onOpen: () -> Unit,
    onToggleIgnore: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !ignored, onClick = onOpen)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = ordinal?.toString() ?: "",
            modifier = Modifier.width(WishlistFromFootprintSpec.MARK_COLUMN_DP.dp),
            color = SysaTraColors.textSecondary,
            fontSize = 13.sp,
        )
        if (thumbUrl != null) {
            AsyncImage(
                model = thumbUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(WishlistFromFootprintSpec.THUMB_SIDE_DP.dp)
                    .clip(RoundedCornerShape(WishlistFromFootprintSpec.THUMB_CORNER_DP.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = when {
                ignored -> SysaTraColors.textTertiary
                confirmed -> SysaTraColors.textPrimary
                else -> SysaTraColors.textSecondary
            },
            fontSize = 15.sp,
        )
        TextButton(onClick = onToggleIgnore) {
            Text(text = stringResource(if (ignored) R.string.wishlist_footprint_restore else R.string.wishlist_footprint_ignore))
        }
    }
}

/**
 * Full-sheet place picker for one station: its photos, previous/next station, a search field, and
 * the nearby places or search results to choose from.
 */
@Composable
private fun WishlistFootprintPicker(
    current: WishlistFootprintPickerState,
    uris: Map<String, String>,
    model: WishlistFromFootprintViewModel,
    modifier: Modifier = Modifier,
) {
    // A place the user has chosen but not yet confirmed. It drives the title, the confirm button
    // and the highlighted list row.
    val pending = current.pending
    Column(
        modifier = modifier
            .background(SysaTraColors.background)
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = model::closePicker) {
                Icon(imageVector = Icons.Outlined.Close, contentDescription = stringResource(R.string.wishlist_close))
            }
            Text(
                text = pending?.place?.name ?: current.fallbackTitle,
                modifier = Modifier.weight(1f),
                color = SysaTraColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The map of this station and its neighbours shows only for a station with coordinates.
            if (current.stationPins.isNotEmpty()) {
                IconButton(onClick = { model.setPickerMap(!current.showMap) }) {
                    Icon(imageVector = Icons.Outlined.Map, contentDescription = null)
                }
            }
            TextButton(
                onClick = model::confirmPicker,
                enabled = pending?.place?.identified == true,
            ) {
                Text(text = stringResource(R.string.wishlist_confirm))
            }
        }
        // The map needs both the toggle and at least one pin, so it hides for a station without
        // pins even if showMap is still set.
        if (current.showMap && current.stationPins.isNotEmpty()) {
            TiandituMap(
                points = current.stationPins.map { TiandituPoint(it.latitude, it.longitude) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(WishlistFootprintConfirmSpec.MAP_HEIGHT_DP.dp)
                    .clip(RoundedCornerShape(WishlistFootprintConfirmSpec.MAP_CORNER_DP.dp)),
                markers = current.stationPins.map { pin ->
                    TiandituMarker(
                        id = pin.id,
                        latitude = pin.latitude,
                        longitude = pin.longitude,
                        number = pin.ordinal,
                        diameter = WishlistFootprintConfirmSpec.MARKER_DIAMETER_DP.dp,
                    )
                },
            )
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Keyed by media id. A media item with no URI passes null to AsyncImage.
            items(current.media, key = { it.id }) { media ->
                AsyncImage(
                    model = uris[media.id],
                    contentDescription = null,
                    modifier = Modifier
                        .size(96.dp)
                        .clip(RoundedCornerShape(WishlistFromFootprintSpec.THUMB_CORNER_DP.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Previous and next go through movePicker. Their enabled flags come from the picker state,
        // so the model decides where the ends are.
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { model.movePicker(WishlistFootprintPickerDirection.Previous) },
                enabled = current.canPrevious,
            ) {
                Text(text = stringResource(R.string.wishlist_from_footprint_review_prev))
            }
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = { model.movePicker(WishlistFootprintPickerDirection.Next) },
                enabled = current.canNext,
            ) {
                Text(text = stringResource(R.string.wishlist_from_footprint_review_next))
            }
        }
        OutlinedTextField(
            value = current.query,
            onValueChange = model::setPickerQuery,
            placeholder = { Text(stringResource(R.string.wishlist_place_search)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // One spinner covers both a running search and a nearby load.
        if (current.searching || current.loadingNearby) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        }
        LazyColumn(modifier = Modifier.weight(1f)) {
            // A non-blank query shows the search results; otherwise the nearby places.
            if (current.query.isNotBlank()) {
                // Search results are not keyed, so items are matched by position. Highlighting
                // uses the pending place's search source key.
                items(current.searchResults) { place ->
                    WishlistFootprintPickerPlaceRow(
                        name = place.name,
                        detail = place.address,
                        selected = pending?.highlightsSearch(place.sourceKey) == true,
                        onClick = { model.selectSearch(place) },
                    )
                }
            } else {
                // Under 1000 m the distance is shown in meters; from 1000 m up it is shown in
                // kilometres with one decimal. Example: 1530 gives 1.5. listOfNotNull drops a null
                // address, so the detail may be the distance alone.
                items(current.nearby, key = { it.id }) { row ->
                    WishlistFootprintPickerPlaceRow(
                        name = row.name,
                        detail = listOfNotNull(
                            if (row.distanceMeters < 1000) {
                                stringResource(R.string.wishlist_nearby_meters, row.distanceMeters)
                            } else {
                                // String.format uses the default locale here, so the decimal
                                // separator follows the device locale.
                                stringResource(R.string.wishlist_nearby_kilometers, "%.1f".format(row.distanceMeters / 1000.0))
                            },
                            row.address,
                        ).joinToString(" · "),
                        selected = pending?.highlightsNearby(row.id, row.id) == true,
                        onClick = { model.selectNearby(row) },
                    )
                }
            }
        }
    }
}

/**
 * One selectable place line. It clips before the background and the click, so the tint and the
 * ripple both follow the rounded corners.
 */
@Composable
private fun WishlistFootprintPickerPlaceRow(
    name: String,
    detail: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) SysaTraColors.primary.copy(alpha = 0.14f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(text = name, color = SysaTraColors.textPrimary, fontSize = 15.sp)
        // The detail line is hidden when it is null or blank.
        if (!detail.isNullOrBlank()) {
            Text(text = detail, color = SysaTraColors.textSecondary, fontSize = 12.sp)
        }
    }
}
