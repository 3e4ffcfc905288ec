package com.sysatra.feature.albums

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.common.InviteInputFormat
import com.sysatra.core.common.InviteJoinDetect
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.ui.dialogBottomSafe

/**
 * Sheet for joining by invite code or QR. The view model's phase picks the body. The typed code
 * and the local validation message live only in this composition.
 */
@Composable
internal fun JoinAlbumByCodeSheet(
    purpose: JoinInvitePurpose,
    listState: AlbumsListState,
    onDismiss: () -> Unit,
    onInputStarted: () -> Unit,
    onConfirmAlbumConfig: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val viewModel = hiltViewModel<JoinAlbumByCodeViewModel>()
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    var code by remember { mutableStateOf("") }
    var uiError by remember { mutableStateOf<String?>(null) }
    // Previewing and Joining both count as busy. The submit paths and the QR handler check this so
    // a second request cannot start while one is running.
    val loading = ui.phase == JoinInvitePhase.Previewing || ui.phase == JoinInvitePhase.Joining
    var cameraPermissionDenied by remember { mutableStateOf(false) }
    val readState by listState.state.collectAsStateWithLifecycle()

    // The body draws nothing for Joined, so this effect is what closes the sheet. Keyed on phase,
    // it runs once each time the phase changes.
    LaunchedEffect(ui.phase) {
        if (ui.phase == JoinInvitePhase.Joined) {
            onDismiss()
        }
    }

    // On any failure phase the local validation message is cleared. The error screen then shows
    // only the view model's error, and going back to input shows no stale text.
    LaunchedEffect(ui.phase) {
        when (ui.phase) {
            JoinInvitePhase.PreviewFailed, JoinInvitePhase.JoinFailed, JoinInvitePhase.JoinDeclined -> {
                uiError = null
            }

            else -> Unit
        }
    }

    // A null argument means use the typed code, otherwise the given string. Both are normalized
    // before submit, and nothing happens while busy.
    val launchJoin: (String?) -> Unit = { raw ->
        if (!loading) {
            viewModel.submit(InviteInputFormat.normalized(raw ?: code))
        }
    }

    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            cameraPermissionDenied = false
        } else {
            cameraPermissionDenied = true
        }
    }

    // Built once and kept across recompositions so the camera surface is not recreated. COMPATIBLE
    // mode renders through a TextureView.
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }

    // A scanned payload must map to a non-empty submittable string. Null or empty shows the
    // purpose-specific invalid message. A detected value is submitted without normalizing.
    val onQrCode: (String?) -> Unit = { raw ->
        if (!loading) {
            val detected = InviteJoinDetect.qrPayloadToSubmittable(raw)
            if (detected.isNullOrEmpty()) {
                uiError = context.getString(InviteJoinCopy.invalidRes(purpose))
            } else {
                uiError = null
                viewModel.submit(detected)
            }
        }
    }

    // Clears any view-model error state before handing dismissal to the caller.
    val onClose: () -> Unit = {
        viewModel.dismissError()
        onDismiss()
    }

    // canSubmit is false for an unacceptable code and also while busy. Either case sets the
    // invalid message instead of submitting.
    val onSubmitClick: () -> Unit = {
        val raw = code
        if (!InviteJoinDetect.canSubmit(raw, busy = loading)) {
            uiError = context.getString(InviteJoinCopy.invalidRes(purpose))
        } else {
            uiError = null
            launchJoin(null)
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(SysaTraColors.background)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // These four phases share the input body, so the field and typed code stay on screen while
        // a preview or join runs. The loading flag disables them.
        when (ui.phase) {
            JoinInvitePhase.Idle,
            JoinInvitePhase.Input,
            JoinInvitePhase.Previewing,
            JoinInvitePhase.Joining,
            -> {
                JoinAlbumByCodeInputContent(
                    code = code,
                    loading = loading,
                    errorMessage = uiError,
                    cameraPermissionDenied = cameraPermissionDenied,
                    purpose = purpose,
                    previewView = previewView,
                    onClose = onClose,
                    onQrCode = onQrCode,
                    onCodeChange = { code = it },
                    onSubmit = onSubmitClick,
                )
            }

            // Preview and AlbumConfig draw nothing if their data is null. On confirm, the caller's
            // callback runs before the view model call.
            JoinInvitePhase.Preview ->
                ui.preview?.let { preview ->
                    InviteJoinPreviewContent(
                        preview = preview,
                        loading = loading,
                        onConfirm = {
                            onInputStarted()
                            viewModel.confirmJoin()
                        },
                        onCancel = { viewModel.cancelToInput() },
                    )
                }

            JoinInvitePhase.AlbumConfig ->
                ui.albumConfig?.let { configUi ->
                    InviteJoinAlbumConfigContent(
                        availableAlbums = configUi.availableAlbums,
                        selectedAlbumIds = configUi.selectedAlbumIds,
                        maxSelections = configUi.maxSelections,
                        loading = loading,
                        onSelectionChange = viewModel::setAlbumConfigSelection,
                        onBack = viewModel::backFromAlbumConfig,
                        onConfirm = {
                            onConfirmAlbumConfig()
                            viewModel.confirmJoinWithAlbumConfig()
                        },
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                    )
                }

            JoinInvitePhase.PreviewFailed,
            JoinInvitePhase.JoinFailed,
            JoinInvitePhase.JoinDeclined,
            -> {
                // Falls back to the generic join-failed text when the view model gives no message.
                InviteJoinErrorContent(
                    message = ui.error ?: stringResource(R.string.join_invite_error_join_failed),
                    dismissLabelRes = InviteJoinCopy.dismissRes(purpose),
                    onDismiss = { viewModel.dismissError() },
                )
            }

            // Resync busy state follows the list state's loading flag, not the invite phase.
            JoinInvitePhase.JoinNeedsResync ->
                InviteJoinNeedsResyncContent(
                    onDismiss = { viewModel.dismissError() },
                    onResync = viewModel::resyncForInviteMembership,
                    resyncBusy = readState.isLoading,
                )

            JoinInvitePhase.Joined -> Unit
        }

        // Bottom action bar: only the album-config and input phases have a primary button.
        when (ui.phase) {
            JoinInvitePhase.AlbumConfig ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SysaTraColors.background)
                        .imePadding()
                        .dialogBottomSafe(),
                ) {
                    HorizontalDivider(color = SysaTraColors.border)
                    // Enabled only when not busy and album config data is present.
                    SysaTraPrimaryButton(
                        onClick = onConfirmAlbumConfig,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                        enabled = !loading && ui.albumConfig != null,
                    ) {
                        if (loading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = SysaTraColors.surface,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(stringResource(EventAlbumCopy.joinConfigConfirmRes()))
                        }
                    }
                }

            JoinInvitePhase.Input ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SysaTraColors.background)
                        .imePadding()
                        .dialogBottomSafe(),
                ) {
                    HorizontalDivider(color = SysaTraColors.border)
                    val canSubmit = InviteJoinDetect.canSubmit(code, busy = loading)
                    SysaTraPrimaryButton(
                        onClick = remember(launchJoin) {
                            {
                                uiError = null
                                // The argument is never null, so launchJoin uses this value rather
                                // than re-reading the code.
                                launchJoin(InviteInputFormat.normalized(code))
                            }
                        },
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                        enabled = canSubmit,
                    ) {
                        if (loading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = SysaTraColors.surface,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(stringResource(InviteJoinCopy.actionRes(), purpose))
                        }
                    }
                }

            else -> Unit
        }
    }
}
