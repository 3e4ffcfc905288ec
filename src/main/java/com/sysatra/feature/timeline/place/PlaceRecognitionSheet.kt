/*
 * Lays out the bottom sheet that drives place recognition for one photo. It asks the view model to
 * load the photo, lets the user edit country, province, city and note hints, starts recognition,
 * lists candidates to pick or remove, and writes or undoes the chosen place. All content shown
 * comes from the view model's uiState, and user actions go back as view-model calls or remembered
 * action objects. Writing may need user consent, so a consent flow from the view model is
 * collected together with an intent-sender launcher whose result goes to onWriteConsent. Each
 * location change after loading is reported through onPlaceUpdated.
 */
package com.sysatra.feature.timeline.place

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.timeline.R
import com.sysatra.feature.timeline.TimelinePhoto

/**
 * Recognizes where [photo] was taken and writes a chosen place into the file. [onPlaceUpdated]
 * receives the photo's coordinates after each write or undo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PlaceRecognitionSheet(
    photo: TimelinePhoto,
    onDismiss: () -> Unit,
    onPlaceUpdated: (Double?, Double?) -> Unit,
    viewModel: PlaceRecognitionViewModel = hiltViewModel(),
) {
    // Collected with lifecycle awareness, so collection stops while the owner is below the started
    // state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keeps the newest callback for the epoch effect; that effect is keyed only on the epoch and
    // would otherwise call the callback captured when it started.
    val latestOnPlaceUpdated by rememberUpdatedState(onPlaceUpdated)
    // Only RESULT_OK counts as consent; a cancel or any other code passes false.
    val writeConsentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result -> viewModel.onWriteConsent(result.resultCode == Activity.RESULT_OK) }
    // Remembered per view model, so the candidate rows and buttons receive the same action objects
    // on every recomposition; they are rebuilt only if the view model instance changes.
    val selectCandidate = remember(viewModel) { SelectCandidateAction(viewModel) }
    val dismissCandidate = remember(viewModel) { DismissCandidateAction(viewModel) }
    val undoWrite = remember(viewModel) { UndoWriteAction(viewModel) }
    val deleteRecognition = remember(viewModel) { DeleteRecognitionAction(viewModel) }

    // Keyed on the photo id, so a different photo reloads while plain recomposition does not.
    LaunchedEffect(photo.id) { viewModel.load(photo) }
    // Collected for as long as this view model stays in the composition; each emission goes to a
    // collector that holds the consent launcher.
    LaunchedEffect(viewModel) { viewModel.writeConsent.collect(WriteConsentCollector(writeConsentLauncher)) }
    // Epoch 0 is the loaded state; every later epoch is a write or an undo that moved the photo.
    LaunchedEffect(state.locationEpoch) {
        // Both coordinates are passed exactly as the state holds them, nulls included.
        if (state.locationEpoch > 0) latestOnPlaceUpdated(state.photoLatitude, state.photoLongitude)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.timeline_place_sheet_title),
                style = MaterialTheme.typography.titleMedium,
                color = SysaTraColors.textPrimary,
            )
            Text(
                text = stringResource(R.string.timeline_place_sheet_hint),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
            // While the photo is still preparing, only the title, the hint and a loading line
            // show; the early return skips the hint fields, the buttons and the write section.
            if (state.phase == PlaceRecognitionUiState.Phase.Preparing) {
                Text(stringResource(R.string.timeline_place_loading_photo), color = SysaTraColors.textSecondary)
                return@Column
            }
            // Each hint field shows the view model's value and sends every edit straight back, so
            // typed text lives only in uiState.
            HintField(state.country, R.string.timeline_place_country, viewModel::updateCountry)
            HintField(state.province, R.string.timeline_place_province, viewModel::updateProvince)
            HintField(state.city, R.string.timeline_place_city, viewModel::updateCity)
            HintField(state.note, R.string.timeline_place_note, viewModel::updateNote)
            val recognizing = state.phase == PlaceRecognitionUiState.Phase.Recognizing
            // The label shows the running state first, then offers a retry once any result exists;
            // the button is disabled while recognizing, so a second request cannot start, and also
            // whenever canRecognize is false.
            SysaTraPrimaryButton(
                text = stringResource(
                    when {
                        recognizing -> R.string.timeline_place_recognizing
                        state.result != null -> R.string.timeline_place_retry
                        else -> R.string.timeline_place_recognize
                    },
                ),
                onClick = viewModel::recognize,
                enabled = state.canRecognize && !recognizing,
                loading = recognizing,
            )
            // A failure status is shown in the error colour, with its text chosen by
            // failureTextRes.
            state.status?.let { status ->
                Text(stringResource(failureTextRes(status)), color = SysaTraColors.error)
            }
            // An unrecognized result shows an explanation and no candidate list; a recognized one
            // shows the place name, or the map name when that is blank. Delete is offered in both
            // cases.
            state.result?.let { result ->
                if (!result.recognized) {
                    Text(stringResource(R.string.timeline_place_unrecognized), color = SysaTraColors.textPrimary)
                    Text(stringResource(R.string.timeline_place_unrecognized_body), color = SysaTraColors.textSecondary)
                } else {
                    Text(
                        text = result.placeName.ifBlank { result.mapName },
                        style = MaterialTheme.typography.titleSmall,
                        color = SysaTraColors.textPrimary,
                    )
                    if (result.adminLine.isNotEmpty()) {
                        Text(result.adminLine, color = SysaTraColors.textSecondary)
                    }
                    CandidateList(state, selectCandidate, dismissCandidate)
                }
                TextButton(onClick = deleteRecognition) {
                    Text(stringResource(R.string.timeline_place_delete))
                }
            }
            // The write section shows whenever loading is done, even before any result exists, so
            // the written mark and undo stay reachable.
            WriteSection(state, onWrite = viewModel::writeSelected, onUndo = undoWrite)
        }
    }
}

@Composable
private fun HintField(value: String, labelRes: Int, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(labelRes)) },
        singleLine = true,
    )
}

@Composable
private fun CandidateList(
    state: PlaceRecognitionUiState,
    onSelect: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    Text(
        text = stringResource(R.string.timeline_place_candidates),
        style = MaterialTheme.typography.labelLarge,
        color = SysaTraColors.textSecondary,
    )
    // At most one status line shows, checked in order: loading, then search failure, then empty;
    // the rows below are drawn from state.candidates whichever line shows.
    when {
        state.candidatesLoading ->
            Text(stringResource(R.string.timeline_place_candidates_loading), color = SysaTraColors.textSecondary)
        state.candidatesSearchFailed ->
            Text(stringResource(R.string.timeline_place_search_failed), color = SysaTraColors.error)
        state.candidates.isEmpty() ->
            Text(stringResource(R.string.timeline_place_no_candidates), color = SysaTraColors.textSecondary)
    }
    // Tapping the row or its radio button selects by id, and the close button removes the
    // candidate through onRemove.
    state.candidates.forEach { candidate ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(candidate.id) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Checked only for the candidate whose id equals selectedCandidateId, so a null
            // selection checks none.
            RadioButton(
                selected = candidate.id == state.selectedCandidateId,
                onClick = { onSelect(candidate.id) },
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(candidate.name, color = SysaTraColors.textPrimary)
                candidate.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary) }
            }
            IconButton(onClick = { onRemove(candidate.id) }) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.timeline_place_remove_candidate),
                    tint = SysaTraColors.textTertiary,
                )
            }
        }
    }
}

@Composable
private fun WriteSection(
    state: PlaceRecognitionUiState,
    onWrite: () -> Unit,
    onUndo: () -> Unit,
) {
    Spacer(Modifier.height(4.dp))
    // Videos get only a notice, with no write button, written mark or undo.
    if (state.isVideo) {
        Text(stringResource(R.string.timeline_place_video_not_written), color = SysaTraColors.textSecondary)
        return
    }
    // The write button shows only when candidates exist and is enabled only with a selection;
    // while writing, its label shows progress and it is disabled, which blocks a second write.
    if (state.candidates.isNotEmpty()) {
        SysaTraPrimaryButton(
            text = stringResource(
                when {
                    state.writing -> R.string.timeline_place_writing
                    state.selectedCandidateId == null -> R.string.timeline_place_select_then_write
                    else -> R.string.timeline_place_write
                },
            ),
            onClick = onWrite,
            enabled = state.selectedCandidateId != null && !state.writing,
            loading = state.writing,
        )
    }
    // The written mark and undo appear only while isCurrent holds for the written coordinates and
    // the photo's present ones; undo is disabled during a write.
    val isCurrent = PlaceRecognitionLocationWrite.isCurrent(
        state.writtenLatitude,
        state.writtenLongitude,
        state.photoLatitude,
        state.photoLongitude,
    )
    if (isCurrent) {
        Text(stringResource(R.string.timeline_place_written), color = SysaTraColors.success)
        TextButton(onClick = onUndo, enabled = !state.writing) {
            Text(stringResource(R.string.timeline_place_undo_write))
        }
    }
    // Notices cover a failed write, an undo and a restore; null shows nothing.
    when (state.writeNotice) {
        PlaceWriteNotice.Failed -> Text(stringResource(R.string.timeline_place_write_failed), color = SysaTraColors.error)
        PlaceWriteNotice.Undone -> Text(stringResource(R.string.timeline_place_undo_done), color = SysaTraColors.textSecondary)
        PlaceWriteNotice.Restored -> Text(stringResource(R.string.timeline_place_undo_restored), color = SysaTraColors.textSecondary)
        null -> Unit
    }
}

/**
 * A when expression with no else branch, so a new failure kind will not compile until it is given
 * a string here.
 */
private fun failureTextRes(status: PlaceRecognitionFailure): Int = when (status) {
    PlaceRecognitionFailure.NotSignedIn -> R.string.timeline_place_sign_in
    PlaceRecognitionFailure.OriginalUnavailable -> R.string.timeline_place_original_unavailable
    PlaceRecognitionFailure.InsufficientCredits -> R.string.timeline_place_insufficient
    PlaceRecognitionFailure.TooManyAttempts -> R.string.timeline_place_too_many
    PlaceRecognitionFailure.Unavailable -> R.string.timeline_place_unavailable
    PlaceRecognitionFailure.Failed -> R.string.timeline_place_failed
}
