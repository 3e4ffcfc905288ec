/*
 * Renders a feedback thread as a scrolling transcript, with a reply composer pinned below it. The
 * screen collects the view model's UI state, turns any loaded thread into a transcript of a
 * subject plus speaker turns, and draws them top to bottom. It shows a spinner only when no thread
 * exists yet and loading is flagged. Draft edits and send clicks go straight back to the view
 * model, which owns the draft, send enablement and any notice. While the screen is composed, the
 * host window uses adjust-resize for the soft keyboard, and the earlier mode is restored on
 * disposal.
 */
package com.sysatra.feature.profile

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileFeedbackThreadScreen(
    onNavigateBack: () -> Unit,
    model: ProfileFeedbackThreadViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so emissions are only observed while the owner is at least
    // started; each new state recomposes the screen.
    val state by model.uiState.collectAsStateWithLifecycle()
    val thread = state.thread
    // Rebuilt from the thread on each recomposition; null until a thread arrives, which lets the
    // branches below choose between transcript, spinner or nothing.
    val transcript = thread?.let { FeedbackTranscript.make(it) }
    // Called unconditionally, so the resize mode stays in force for the screen's whole time in
    // composition, not only while a thread is loaded.
    KeepFeedbackThreadWindowStill()
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.profile_feedback_thread_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        bottomBar = {
            FeedbackComposer(
                draft = state.draft,
                canSend = state.canSend,
                onDraftChange = model::onDraftChange,
                onSend = model::send,
            )
        },
        containerColor = SysaTraColors.background,
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(FeedbackThreadLayout.contentPadding),
            verticalArrangement = Arrangement.spacedBy(FeedbackThreadLayout.turnSpacing),
        ) {
            // The transcript wins over loading: with a thread present and isLoading still true, no
            // spinner is drawn; with no thread and isLoading false, only a notice, if any,
            // appears.
            if (transcript != null) {
                SubjectCard(transcript.subject)
                transcript.turns.forEach { turn -> TurnColumn(turn) }
            } else if (state.isLoading) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = SysaTraColors.primary)
                }
            }
            // The notice renders under whichever branch ran, in the error colour, and only when
            // profileFeedbackNoticeText maps it to non-null text.
            profileFeedbackNoticeText(state.notice)?.let { message ->
                Text(
                    text = message,
                    color = SysaTraColors.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

// Puts the host window into adjust-resize mode while the thread is shown and restores the previous mode afterwards.
@Composable
private fun KeepFeedbackThreadWindowStill() {
    val view = LocalView.current
    // Keyed on the view, so a new view first disposes the old effect, which restores its mode,
    // before this one captures again.
    DisposableEffect(view) {
        val window = view.context.findHostActivity()?.window
        // The current mode must be read before it is overwritten; with no window both values stay
        // null and nothing is changed or restored.
        val previous = window?.attributes?.softInputMode
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        onDispose {
            // Restores only when a window and a captured mode both exist, so a context with no
            // activity leaves the window untouched.
            if (window != null && previous != null) {
                window.setSoftInputMode(previous)
            }
        }
    }
}

/**
 * Unwraps ContextWrapper layers until an Activity appears. Example: a theme wrapper around an
 * Activity yields the Activity after one step, while an Application context reaches a non-wrapper
 * base and returns null.
 */
private fun Context.findHostActivity(): Activity? {
    var current: Context = this
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}

@Composable
private fun FeedbackComposer(
    draft: String,
    canSend: Boolean,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    // imePadding lifts the whole composer, divider included, above the keyboard inset, and the
    // background fills the area it spans.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(SysaTraColors.background)
                .imePadding(),
    ) {
        HorizontalDivider(thickness = 1.dp, color = SysaTraColors.border)
        Row(
            modifier = Modifier.fillMaxWidth().padding(FeedbackThreadLayout.composerPadding),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(FeedbackThreadLayout.composerSpacing),
        ) {
            // The field takes all width left beside the button and grows from one to four lines;
            // beyond that it scrolls inside. Because the row aligns to the bottom, the button
            // stays level with the last line.
            OutlinedTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = { Text(stringResource(R.string.profile_feedback_reply_placeholder)) },
                singleLine = false,
                maxLines = 4,
                minLines = 1,
                shape = RoundedCornerShape(SysaTraRadius.sm.dp),
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        cursorColor = SysaTraColors.primary,
                        focusedBorderColor = SysaTraColors.border,
                        unfocusedBorderColor = SysaTraColors.border,
                    ),
            )
            // onSend takes no arguments, so the text that gets sent has to come from the view
            // model's state rather than from this composable.
            SysaTraPrimaryButton(
                onClick = onSend,
                enabled = canSend,
                height = 44,
                fillWidth = false,
            ) {
                Text(stringResource(R.string.profile_feedback_send))
            }
        }
    }
}

/**
 * The subject always carries the "you" label and spans the full width with a border, unlike turns,
 * which are capped at 80% width.
 */
@Composable
private fun SubjectCard(subject: FeedbackTranscriptSubject) {
    val shape = RoundedCornerShape(SysaTraRadius.md.dp)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(SysaTraColors.surface, shape)
                .border(1.dp, SysaTraColors.border, shape)
                .padding(FeedbackThreadLayout.bubblePadding),
        verticalArrangement = Arrangement.spacedBy(FeedbackThreadLayout.labelSpacing),
    ) {
        RoleLabel(stringResource(R.string.profile_feedback_role_you))
        Text(
            text = subject.body,
            modifier = Modifier.fillMaxWidth(),
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        TimeLabel(subject.createdAt)
    }
}

@Composable
private fun TurnColumn(turn: FeedbackTranscriptTurn) {
    // Only FeedbackSpeaker.You counts as the user; every other speaker value gets the staff label
    // and start alignment.
    val isYou = turn.speaker == FeedbackSpeaker.You
    val alignment = if (isYou) Alignment.End else Alignment.Start
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = alignment,
    ) {
        // The 80% cap leaves a gutter on the far side, and the outer column's alignment pushes
        // this block to the end for the user or to the start for staff.
        Column(
            modifier = Modifier.fillMaxWidth(0.8f),
            verticalArrangement = Arrangement.spacedBy(FeedbackThreadLayout.labelSpacing),
            horizontalAlignment = alignment,
        ) {
            RoleLabel(
                stringResource(
                    if (isYou) R.string.profile_feedback_role_you else R.string.profile_feedback_role_staff,
                ),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(FeedbackThreadLayout.bubbleSpacing),
                horizontalAlignment = alignment,
            ) {
                // A turn may hold several bodies; each becomes its own bubble, while the role
                // label and time appear once per turn.
                turn.bodies.forEach { body -> MessageBubble(text = body, isYou = isYou) }
            }
            TimeLabel(turn.createdAt)
        }
    }
}

/**
 * The bubble wraps its text rather than filling the width, so short messages stay narrow inside
 * the 80% column.
 */
@Composable
private fun MessageBubble(
    text: String,
    isYou: Boolean,
) {
    val shape = RoundedCornerShape(SysaTraRadius.md.dp)
    // User bubbles use the surface colour with a border, and staff bubbles use the subtle primary
    // tint with no border, so the two sides differ even when their alignment is the same.
    val background = if (isYou) SysaTraColors.surface else SysaTraColors.primarySubtle
    Text(
        text = text,
        modifier =
            Modifier
                .background(background, shape)
                .then(if (isYou) Modifier.border(1.dp, SysaTraColors.border, shape) else Modifier)
                .padding(FeedbackThreadLayout.bubblePadding),
        color = SysaTraColors.textPrimary,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun RoleLabel(label: String) {
    Text(
        text = label,
        color = SysaTraColors.textSecondary,
        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
    )
}

/**
 * Shared by the subject card and every turn, so both format times through
 * FeedbackTranscriptTime.label with the default locale read at composition.
 */
@Composable
private fun TimeLabel(createdAt: String?) {
    // Nothing is drawn when createdAt is null or label() yields null.
    val label = createdAt?.let { FeedbackTranscriptTime.label(it, locale = Locale.getDefault()) } ?: return
    Text(
        text = label,
        color = SysaTraColors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}
