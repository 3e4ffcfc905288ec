package com.sysatra.feature.albums

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.common.DetectedInviteKind
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.InviteCodePreviewDto

/**
 * Renders the body for the current phase and overlays the success message when there is one. Every
 * piece of text state is passed in as a MutableState, so it survives phase switches and stays
 * owned by the caller.
 */
@Composable
fun JoinAlbumSheetContent(
    ui: JoinInviteUi,
    kind: DetectedInviteKind,
    isLoading: Boolean,
    isSubmitting: Boolean,
    albumTitle: String,
    purpose: JoinInvitePurpose,
    requester: FocusRequester,
    onSubmit: () -> Unit,
    context: Context,
    onPreviewAction: (String) -> Unit,
    isEnabled: Boolean,
    onAlbumConfigChange: (JoinAlbumConfigUi) -> Unit,
    onPendingAction: () -> Unit,
    codeState: MutableState<String>,
    candidateState: MutableState<String>,
    errorState: MutableState<String>,
    resetState: MutableState<String>,
    previewState: MutableState<String>,
    innerPadding: PaddingValues,
) {
    // The caller's inner padding is applied once here, so each phase body and the overlay lay out
    // inside the same insets.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only the body matching ui.phase is composed, so each phase reads its own slice of ui and
        // its own callbacks.
        when (ui.phase) {
            JoinInvitePhase.AlbumConfig -> JoinInviteAlbumConfigBody(
                ui = ui.albumConfig,
                isEnabled = isEnabled,
                albumTitle = albumTitle,
                onChange = onAlbumConfigChange,
            )

            // The hint, placeholder and example strings are formatted with purpose as their
            // argument, so each purpose gets its own wording.
            JoinInvitePhase.Input -> JoinInviteInputBody(
                code = codeText(codeState),
                kind = kind,
                // A detected candidate is only offered while no code has been typed.
                candidate = candidateText(candidateState).takeIf { codeText(codeState).isEmpty() },
                isLoading = isLoading,
                isSubmitting = isSubmitting,
                albumTitle = albumTitle,
                hintText = stringResource(InviteJoinCopy.hintRes(), purpose),
                placeholderText = stringResource(InviteJoinCopy.placeholderRes(), purpose),
                exampleText = stringResource(InviteJoinCopy.exampleRes(), purpose),
                requester = requester,
                onCodeEntered = { value ->
                    handleCodeEntered(
                        onSubmit = onSubmit,
                        codeState = codeState,
                        errorState = errorState,
                        context = context,
                        candidateState = candidateState,
                        value = value,
                    )
                },
                onCandidateChanged = { value ->
                    handleCandidateChanged(
                        onSubmit = onSubmit,
                        codeState = codeState,
                        candidateState = candidateState,
                        errorState = errorState,
                        value = value,
                    )
                },
                onDismissCandidate = { clearState(resetState) },
            )

            // The preview keeps its code in previewState, separate from codeState, and the action
            // reads that state rather than the typed input.
            JoinInvitePhase.FamilyPreview -> JoinInviteFamilyPreviewBody(
                preview = ui.preview,
                code = previewText(previewState),
                isSubmitting = isSubmitting,
                albumTitle = albumTitle,
                onPreviewChange = { value -> updatePreviewText(previewState, value) },
                onAction = { runPreviewAction(onPreviewAction, previewState) },
            )

            JoinInvitePhase.Pending -> JoinInvitePendingBody(
                ui = ui.pending,
                isSubmitting = isSubmitting,
                onAction = onPendingAction,
            )
        }

        // The overlay is drawn after the phase body in the same Box, so it sits on top of it. At
        // 0.96 alpha the body barely shows through. A null message draws nothing.
        ui.successMessage?.let { message ->
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(
                        color = SysaTraColors.surface.copy(alpha = 0.96f),
                        shape = RoundedCornerShape(16.dp),
                    )
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The icon is decorative and the text below carries the message, so
                    // accessibility services skip it.
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = SysaTraColors.success,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = albumsToastText(message),
                        style = MaterialThemeTypographyTitle(),
                        color = SysaTraColors.textPrimary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
