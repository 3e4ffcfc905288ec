/*
 * Runs the dialog for joining an album by invite code. JoinAlbumByCodeSheet owns the typed code, a
 * clipboard candidate, a scanned code hint and the scanner flag as remembered state. It fills them
 * from the clipboard when it opens and on each resume, and from a scanner dialog that resolves the
 * scanned code at once. JoinAlbumSheetContent works on caller-owned MutableState holders instead.
 * It picks a body for the current JoinInvitePhase and overlays the success message. Its private
 * helpers read and write those holders. readClipboard feeds both clipboard paths, and
 * clipboardResumeEffect repeats the resume read for the holder-based path, gated by the filler's
 * shouldReread.
 */
package com.sysatra.feature.albums

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.sysatra.core.common.InviteClipboardAutoFiller
import com.sysatra.core.common.InviteJoinDetect
import com.sysatra.feature.socialpublish.ui.socialFullScreenDialogProperties
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.LifecycleOwner
import com.sysatra.core.common.DetectedInviteKind
import com.sysatra.core.common.InviteInputFormat
import com.sysatra.core.common.InviteLinkParser
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.ui.EnableFullScreenDialogWindowInsets
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.sysatra.core.model.InviteCodePreviewDto
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import androidx.compose.foundation.shape.CircleShape
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton

/**
 * The invite flow state arrives through invite, and every server action leaves through the
 * callbacks, so this function only keeps local input state. A null joinPurpose becomes Unified
 * before it reaches the host. Back presses and outside taps close the dialog only while
 * dismissible is true.
 */
@Composable
fun JoinAlbumByCodeSheet(
    invite: JoinInviteUi,
    dismissible: Boolean,
    initialCode: String?,
    onDismiss: () -> Unit,
    onResolve: (String) -> Unit,
    onApplyFamily: (String) -> Unit,
    onCancelPending: () -> Unit,
    onClearError: () -> Unit,
    onConfigChange: (JoinAlbumConfigUi) -> Unit = {},
    onRetry: () -> Unit = {},
    autoApply: Boolean = false,
    joinPurpose: JoinInvitePurpose? = JoinInvitePurpose.Unified,
) {
    // Holds the current field text. The clipboard path stores it normalized. It starts empty, so
    // the first effect below tries to focus the field.
    var manualCode by remember { mutableStateOf("") }
    // Kept here rather than in the host so it outlives the host's recompositions; the host gets
    // the value plus a setter and starts from an empty string.
    var lastAutoApplied by remember { mutableStateOf("") }
    // Drives the second, scanner dialog below; the host sets it through
    // onShowScannerPermissionDialog, and closing or a successful scan clears it.
    var showScannerPermissionDialog by remember { mutableStateOf(false) }
    // Only a successful scan sets it and nothing here clears it, so after a scan effectiveCode
    // stays the scanned value instead of initialCode.
    var resolvedCodeHint by remember { mutableStateOf<String?>(null) }
    // An invite seen in the clipboard but not accepted by the filler, offered only while the field
    // is empty; it is set to null whenever the filler fills the field.
    var clipboardCode by remember { mutableStateOf<String?>(null) }
    // One filler serves the whole life of the sheet, so the read on launch and every read on
    // resume go through the same instance.
    val clipboardFiller = remember { InviteClipboardAutoFiller() }
    // The host must attach this requester to the field before requestFocus is called, or the call
    // fails.
    val codeFieldFocus = remember { FocusRequester() }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Reevaluated on every recomposition against the package manager; it decides whether the host
    // offers the scanner.
    val openScannerAvailable = InviteCodeScannerAvailability.isAvailable(context.packageManager)
    // A code taken from a scan takes precedence over the one the sheet was opened with.
    val effectiveCode = resolvedCodeHint ?: initialCode
    // Derived from the raw typed text on every recomposition, so it follows each keystroke.
    val inviteKind = InviteJoinDetect.kind(manualCode)

    // It reads manualCode through its backing state, so a call from the resume observer sees the
    // current text even though that observer was built in an earlier composition.
    fun applyClipboardIfNeeded() {
        // A code the filler accepts fills the field; otherwise an invite in the clipboard is only
        // offered while the field is empty.
        val (text, changedAt) = readClipboard(context)
        // The filler judges the current field text, the clipboard text and the clip timestamp
        // together, and returns null when it does not accept the clip.
        val code = clipboardFiller.read(manualCode, text, changedAt)
        if (code != null) {
            // Filling the field drops any candidate, so the row never offers what is already
            // typed.
            manualCode = InviteInputFormat.normalized(code)
            clipboardCode = null
        } else if (manualCode.isEmpty()) {
            // With an empty clipboard, text is null and the parser receives an empty string.
            clipboardCode = InviteLinkParser.inviteInput(text.orEmpty())
        }
    }

    // Keyed on Unit, so this runs once when the sheet enters composition and not on recomposition.
    LaunchedEffect(Unit) {
        applyClipboardIfNeeded()
        if (manualCode.isEmpty()) {
            // requestFocus throws when no focus target is attached yet; the failure is swallowed
            // so opening the sheet never crashes on focus.
            runCatching { codeFieldFocus.requestFocus() }
        }
    }

    // The observer is created only once per lifecycle owner, so these wrappers let it read the
    // latest invite and dismissible without registering again.
    val currentInvite by rememberUpdatedState(invite)
    val currentDismissible by rememberUpdatedState(dismissible)
    // Keyed on lifecycleOwner, so the observer is swapped only when the owner changes.
    DisposableEffect(lifecycleOwner) {
        // Resume refills only while the sheet is dismissible and the flow is Idle, so returning to
        // the app mid-resolve or mid-apply leaves the field untouched.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                currentDismissible &&
                currentInvite.flowState is JoinAlbumFlowState.Idle
            ) {
                applyClipboardIfNeeded()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops it from touching this sheet's state after the
        // sheet has left composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Used only as the dialog's dismiss request; the host receives the unguarded onDismiss for its
    // own close controls.
    val guardedDismiss = { if (dismissible) onDismiss() }

    Dialog(
        onDismissRequest = guardedDismiss,
        properties = socialFullScreenDialogProperties(),
    ) {
        // State stays in this function; the host reads the values and writes back only through the
        // setter lambdas below.
        JoinFlowHost(
            invite = invite,
            joinPurpose = joinPurpose ?: JoinInvitePurpose.Unified,
            dismissible = dismissible,
            onDismiss = onDismiss,
            manualCode = manualCode,
            clipboardCode = clipboardCode,
            lastAutoApplied = lastAutoApplied,
            effectiveCode = effectiveCode,
            resolvedCodeHint = resolvedCodeHint,
            codeFieldFocus = codeFieldFocus,
            context = context,
            inviteKind = inviteKind,
            autoApply = autoApply,
            openScannerAvailable = openScannerAvailable,
            showScannerPermissionDialog = showScannerPermissionDialog,
            onRetry = onRetry,
            onResolve = onResolve,
            onCancelPending = onCancelPending,
            onClearError = onClearError,
            onConfigChange = onConfigChange,
            onManualCodeChange = { manualCode = it },
            onClipboardCodeChange = { clipboardCode = it },
            onLastAutoAppliedChange = { lastAutoApplied = it },
            onResolvedCodeHintChange = { resolvedCodeHint = it },
            onApplyFamily = onApplyFamily,
            onShowScannerPermissionDialog = { showScannerPermissionDialog = true },
        )
    }

    // Shown as a separate dialog on top of the join dialog while the flag is set.
    if (showScannerPermissionDialog) {
        Dialog(
            onDismissRequest = { showScannerPermissionDialog = false },
            properties = socialFullScreenDialogProperties(),
        ) {
            // A scan closes the scanner, clears the old error, records the hint, fills the field,
            // then resolves. Clearing before onResolve keeps any error that resolve reports.
            InviteCodeScannerContent(
                context = context,
                onClose = { showScannerPermissionDialog = false },
                onCodeScanned = { scanned ->
                    showScannerPermissionDialog = false
                    onClearError()
                    resolvedCodeHint = scanned
                    manualCode = scanned
                    onResolve(scanned)
                },
            )
        }
    }
}

/** 无操作的相册配置回调。 */
private fun ignoreAlbumConfig(
    @Suppress("UNUSED_PARAMETER") config: JoinAlbumConfigUi,
) {
}

/** 无操作回调。 */
private fun noop() = Unit

/** Invite code field value. */
private val MutableState<String>.codeText: String get() = value

/** Invite input field value. */
private val MutableState<String>.inputText: String get() = value

/** Boolean dialog flag value. */
private val MutableState<Boolean>.flagValue: Boolean get() = value

/** Assign a dialog flag. */
private fun MutableState<Boolean>.setFlagValue(next: Boolean) {
    value = next
}

/** Stores a code in the invite code field. */
private fun MutableState<String>.setCode(code: String) {
    value = code
}

/** Stores the invite input; null clears it. */
private fun MutableState<String>.setInviteInput(input: String?) {
    // A null input becomes an empty string, which the rest of the file treats as no candidate.
    value = input.orEmpty()
}

/** 粘贴框当前内容。 */
private val MutableState<String>.pasteText: String get() = value

/** 输入框当前内容。 */
private val MutableState<String>.labelText: String get() = value

/** 读取系统剪贴板首条文本与时间戳；无可读内容时文本为 `null`。 */
internal fun readClipboard(context: Context): Pair<String?, Long> {
    // CLIPBOARD_SERVICE always maps to ClipboardManager, so the cast matches the platform
    // contract.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Only the first clip item is read, and coerceToText turns non-text items into text. A missing
    // clip, item or text gives null.
    val text = clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
    // With no clip description the timestamp is 0L, so an empty clipboard always reports time
    // zero.
    val at = clipboard.primaryClipDescription?.timestamp ?: 0L
    return text to at
}

/** 按 [InviteClipboardAutoFiller] 规则读剪贴板，命中则回填邀请码；否则在邀请码为空时回填邀请输入。 */
private fun applyClipboardIfNeeded(
    filler: InviteClipboardAutoFiller,
    context: Context,
    codeValue: MutableState<String>,
    inviteInputValue: MutableState<String>,
) {
    // Same decision as the sheet's local version, but it writes through the passed state holders,
    // so it can run outside a composable.
    val (text, changedAt) = readClipboard(context)
    val code = filler.read(codeValue.codeText, text, changedAt)
    if (code != null) {
        codeValue.setCode(InviteInputFormat.normalized(code))
        // Clearing the input stores an empty string through setInviteInput.
        inviteInputValue.setInviteInput(null)
    } else if (codeValue.codeText.isEmpty()) {
        // The candidate is only replaced while no code is present, so a code the user has typed is
        // never followed by a new suggestion.
        inviteInputValue.setInviteInput(InviteLinkParser.inviteInput(text.orEmpty()))
    }
}

/**
 * 切回前台时补读剪贴板。
 *
 * 仅 [JoinInvitePhase.Input]、未忙碌且邀请码为空时触发。
 */
internal fun clipboardResumeEffect(
    lifecycleOwner: LifecycleOwner,
    ui: JoinInviteUi,
    pasteBusy: Boolean,
    filler: InviteClipboardAutoFiller,
    codeValue: MutableState<String>,
    context: Context,
    inviteInputValue: MutableState<String>,
    disposableEffectScope: DisposableEffectScope,
): DisposableEffectResult {
    // ui and pasteBusy stay as captured when this function ran, while codeValue is read live
    // through its state on every event.
    val observer =
        LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            // Refilling needs all three: the Input phase, no paste in progress, and an empty code
            // field.
            val inputMode =
                ui.phase == JoinInvitePhase.Input &&
                    !pasteBusy &&
                    codeValue.codeText.isEmpty()
            if (!inputMode) return@LifecycleEventObserver
            // Only the timestamp is checked first. A full read through applyClipboardIfNeeded,
            // which reads the clipboard again, happens only when the filler reports that the clip
            // changed.
            val (_, changedAt) = readClipboard(context)
            if (!filler.shouldReread(changedAt)) return@LifecycleEventObserver
            applyClipboardIfNeeded(filler, context, codeValue, inviteInputValue)
        }
    lifecycleOwner.lifecycle.addObserver(observer)
    // It returns the scope's onDispose result, so a caller can use this call as the whole body of
    // a DisposableEffect and the observer is removed with it.
    return disposableEffectScope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/** 未忙碌时才执行 [onClick]。 */
internal fun invokeUnless(
    busy: Boolean,
    onClick: () -> Unit,
) {
    if (!busy) onClick()
}

/**
 * Draws one body for ui.phase from state holders the caller owns, and all edits go through the
 * handle functions below. The success message, when present, is overlaid at the center on top of
 * whatever phase is showing.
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
    onOpenScanner: (() -> Unit)? = null,
) {
    // The Box lets each phase body fill the area while the success overlay aligns itself to the
    // center.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        when (ui.phase) {
            // Whether the skip toggle can be edited comes from isEnabled; this phase passes no
            // error text.
            JoinInvitePhase.AlbumConfig -> JoinInviteAlbumConfigBody(
                ui = ui.albumConfig,
                canEditWindow = isEnabled,
                errorText = null,
                onUpdateCollectWindowPolicy = onAlbumConfigChange,
            )

            JoinInvitePhase.Input -> Column(Modifier.fillMaxSize()) {
                // A detected candidate is only offered while no code has been typed.
                candidateText(candidateState).takeIf { it.isNotEmpty() && codeText(codeState).isEmpty() }?.let { candidate ->
                    InviteCandidateRow(
                        candidate = candidate,
                        onUse = {
                            handleCandidateChanged(
                                onSubmit = onSubmit,
                                codeState = codeState,
                                candidateState = candidateState,
                                errorState = errorState,
                                value = candidate,
                            )
                        },
                        onDismiss = { clearState(resetState) },
                    )
                }
                // submitValue is the normalized code only when canSubmit allows it for the raw
                // text and the busy state, otherwise null. Busy counts loading and submitting
                // alike, and an empty error becomes null.
                JoinInviteInputBody(
                    code = codeText(codeState),
                    kind = kind,
                    submitValue = InviteInputFormat.normalized(codeText(codeState))
                        .takeIf { InviteJoinDetect.canSubmit(codeText(codeState), isLoading || isSubmitting) },
                    showSecondary = onOpenScanner != null,
                    busy = isLoading || isSubmitting,
                    errorMessage = errorState.value.ifEmpty { null },
                    subtitle = stringResource(InviteJoinCopy.hintRes(purpose)),
                    placeholder = stringResource(InviteJoinCopy.placeholderRes(purpose)),
                    helper = stringResource(InviteJoinCopy.exampleRes(purpose)),
                    requester = requester,
                    onCodeChange = { value ->
                        handleCodeEntered(
                            onSubmit = onSubmit,
                            codeState = codeState,
                            errorState = errorState,
                            context = context,
                            candidateState = candidateState,
                            value = value,
                        )
                    },
                    onSubmit = { onSubmit() },
                    onSecondary = { onOpenScanner?.invoke() },
                )
            }

            // applied follows isSubmitting, so the apply button shows a spinner and stays disabled
            // during a submit; the message text lives in previewState.
            JoinInvitePhase.FamilyPreview -> JoinInviteFamilyPreviewBody(
                preview = ui.preview,
                message = previewText(previewState),
                applied = isSubmitting,
                errorText = null,
                onMessageChange = { value -> updatePreviewText(previewState, value) },
                onSubmit = { runPreviewAction(onPreviewAction, previewState) },
            )

            // Cancelling is blocked while a submit is running.
            JoinInvitePhase.Pending -> JoinInvitePendingBody(
                ui = ui.pending,
                busy = isSubmitting,
                onClose = onPendingAction,
            )
        }

        // Drawn after the phase body, so it sits above it; the surface at 0.96 alpha lets the body
        // show faintly.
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

private fun codeText(state: MutableState<String>): String = state.value

private fun candidateText(state: MutableState<String>): String = state.value

private fun previewText(state: MutableState<String>): String = state.value

private fun updatePreviewText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * An empty string means nothing is stored, the same rule setInviteInput follows.
 */
private fun clearState(state: MutableState<String>) {
    state.value = ""
}

/** Sends the typed join message with the preview's apply action. */
private fun runPreviewAction(onPreviewAction: (String) -> Unit, state: MutableState<String>) {
    onPreviewAction(state.value)
}

/**
 * Stores typed input normalized and clears the error. Submitting is left to the confirm button.
 */
@Suppress("UNUSED_PARAMETER")
private fun handleCodeEntered(
    onSubmit: () -> Unit,
    codeState: MutableState<String>,
    errorState: MutableState<String>,
    context: Context,
    candidateState: MutableState<String>,
    value: String,
) {
    // The field always holds the normalized form, and every keystroke clears the previous error.
    codeState.setCode(InviteInputFormat.normalized(value))
    errorState.value = ""
    // Typing replaces any offered clipboard candidate.
    candidateState.setInviteInput(null)
}

/** Takes the offered candidate as the code and submits it. */
private fun handleCandidateChanged(
    onSubmit: () -> Unit,
    codeState: MutableState<String>,
    candidateState: MutableState<String>,
    errorState: MutableState<String>,
    value: String,
) {
    // The code is stored before onSubmit runs, so the submit sees the candidate as the current
    // code.
    codeState.setCode(InviteInputFormat.normalized(value))
    candidateState.setInviteInput(null)
    errorState.value = ""
    onSubmit()
}

/** Offers an invite found in the clipboard, to use or dismiss. */
@Composable
private fun InviteCandidateRow(candidate: String, onUse: () -> Unit, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The candidate follows the paste label, and the weight pushes both buttons to the row's
        // end.
        Text(
            text = stringResource(InviteJoinCopy.pasteRes()) + " " + candidate,
            modifier = Modifier.weight(1f),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = onUse) { Text(stringResource(InviteJoinCopy.actionRes())) }
        TextButton(onClick = onDismiss) { Text(stringResource(InviteJoinCopy.cancelRes())) }
    }
}

/**
 * A large centered code field with an optional error and a preview button. The field is disabled
 * while loading and passes raw text to onCodeChange. The button is enabled only at exactly five
 * characters when not loading. For example, "AB12" keeps it off and "AB12C" turns it on.
 */
@Composable
private fun JoinInviteInputBody(
    code: String,
    errorText: String?,
    loading: Boolean,
    onCodeChange: (String) -> Unit,
    onPreview: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(com.sysatra.app.R.string.invite_join_scan_qr),
            style = MaterialTheme.typography.titleLarge,
            color = SysaTraColors.textPrimary,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(156.dp),
            contentAlignment = Alignment.Center,
        ) {
            val placeholder = stringResource(com.sysatra.app.R.string.invite_join_code_placeholder)
            // The field is controlled: its text changes only when onCodeChange makes the caller
            // pass a new code.
            BasicTextField(
                value = code,
                onValueChange = { onCodeChange(it) },
                singleLine = true,
                enabled = !loading,
                textStyle = MaterialTheme.typography.headlineSmall.copy(
                    color = SysaTraColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    letterSpacing = 2.sp,
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    // Placeholder is drawn under the field while no code is typed
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The placeholder is drawn before inner(), so the cursor and the typed
                        // text sit on top in the same centered box.
                        if (code.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = SysaTraColors.textTertiary,
                                fontSize = 28.sp,
                                letterSpacing = 2.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                        inner()
                    }
                },
            )
        }
        if (errorText != null) {
            Text(
                text = errorText,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.error,
                textAlign = TextAlign.Center,
            )
        }
        SysaTraPrimaryButton(
            text = stringResource(com.sysatra.app.R.string.invite_join_preview),
            onClick = onPreview,
            enabled = code.length == 5 && !loading,
            loading = loading,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * With a null preview the name is empty, the member count is 0 and approval is treated as
 * required, so the message field still shows.
 */
@Composable
private fun JoinInviteFamilyPreviewBody(
    preview: InviteCodePreviewDto?,
    message: String,
    applied: Boolean,
    errorText: String?,
    onMessageChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = stringResource(InviteJoinCopy.previewTitleRes()),
            style = MaterialTheme.typography.titleLarge,
            color = SysaTraColors.textPrimary,
        )
        Text(
            text = preview?.name.orEmpty(),
            style = MaterialTheme.typography.headlineMedium,
            color = SysaTraColors.textPrimary,
        )
        preview?.ownerName?.takeIf { it.isNotBlank() }?.let { owner ->
            Text(
                text = stringResource(InviteJoinCopy.previewOwnerRes(), owner),
                color = SysaTraColors.textSecondary,
            )
        }
        Text(
            text = stringResource(
                InviteJoinCopy.previewMembersRes(),
                preview?.memberCount ?: 0,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textSecondary,
        )
        // A missing approval flag is treated as approval required
        if (preview?.requireApproval != false) {
            // The join message field only appears when approval is required or unknown; otherwise
            // the submitted message is whatever is already in the state.
            Text(
                text = stringResource(InviteJoinCopy.previewMessageRes()),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
            OutlinedTextField(
                value = message,
                onValueChange = onMessageChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(com.sysatra.app.R.string.join_message_placeholder)) },
                minLines = 2,
            )
        }
        if (errorText != null) {
            Text(
                text = errorText,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.error,
            )
        }
        // While applied is true the button is disabled and a spinner replaces its label, which
        // blocks a second apply.
        SysaTraPrimaryButton(
            onClick = onSubmit,
            enabled = !applied,
        ) {
            if (applied) {
                CircularProgressIndicator()
            } else {
                Text(stringResource(InviteJoinCopy.previewApplyRes()))
            }
        }
    }
}

/**
 * With a null ui the title is filled with an empty group name. The cancel button is disabled while
 * busy.
 */
@Composable
private fun JoinInvitePendingBody(ui: JoinPendingUi?, busy: Boolean, onClose: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(InviteJoinCopy.waitingTitleRes(), ui?.groupName.orEmpty()),
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            stringResource(InviteJoinCopy.waitingSubtitleRes()),
            color = SysaTraColors.textSecondary,
        )
        Column(
            Modifier.fillMaxWidth().background(SysaTraColors.surface, RoundedCornerShape(12.dp)).padding(16.dp),
        ) {
            Text(stringResource(InviteJoinCopy.waitingHintRes()), color = SysaTraColors.textPrimary)
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(InviteJoinCopy.waitingAutoRefreshRes()),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        SysaTraSecondaryOutlinedButton(
            onClick = onClose,
            enabled = !busy,
        ) {
            Text(stringResource(InviteJoinCopy.waitingCancelRes()))
        }
    }
}

// Configuration body of a joined invite album: the collect window pickers, the toggles for
// auto collect, Wi-Fi only, skipping, screenshots and preview, plus an optional error.
// Nothing is shown while the configuration is not loaded yet.
@Composable
private fun JoinInviteAlbumConfigBody(
    ui: JoinAlbumConfigUi?,
    canEditWindow: Boolean,
    errorText: String?,
    onUpdateCollectWindowPolicy: (JoinAlbumConfigUi) -> Unit
) {
    val state = ui ?: return
    // Formatting reruns only when either bound changes. The interval is always rendered in
    // Simplified Chinese with the time, whatever the device locale.
    val intervalText = remember(state.windowStart, state.windowEnd) {
        EventAlbumCreateForm.intervalText(
            state.windowStart,
            state.windowEnd,
            locale = Locale.SIMPLIFIED_CHINESE,
            includesTime = true
        )
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Formatting with Locale.ROOT keeps the subtitle format independent of the device locale.
        // Each control sends a copy of state with one field changed, and the caller must feed the
        // new ui back, or the control shows the old value.
        JoinConfigToggle(
            title = stringResource(EventAlbumCopy.autoCollectEnabledRes()),
            subtitle = String.format(
                Locale.ROOT,
                stringResource(EventAlbumCopy.collectWindowSubtitleRes()),
                intervalText
            ),
            checked = state.isEnabled,
            onCheckedChange = { onUpdateCollectWindowPolicy(state.copy(isEnabled = it)) }
        )

        // The pickers do not check the order here, so a start after the end is passed on as is.
        EventAlbumWindowDateTimePicker(
            label = stringResource(EventAlbumCopy.datesStartRes()),
            value = state.windowStart,
            onValueChange = { onUpdateCollectWindowPolicy(state.copy(windowStart = it)) }
        )
        EventAlbumWindowDateTimePicker(
            label = stringResource(EventAlbumCopy.datesEndRes()),
            value = state.windowEnd,
            onValueChange = { onUpdateCollectWindowPolicy(state.copy(windowEnd = it)) }
        )
        JoinConfigToggle(
            title = stringResource(EventAlbumCopy.wifiOnlyTitleRes()),
            subtitle = stringResource(EventAlbumCopy.wifiOnlySubtitleRes()),
            checked = state.wifiOnly,
            onCheckedChange = { onUpdateCollectWindowPolicy(state.copy(wifiOnly = it)) }
        )
        // When the window cannot be edited, the toggle is disabled and shows off whatever
        // skipOnlyMe holds. For example, skipOnlyMe true with canEditWindow false renders
        // unchecked.
        JoinConfigToggle(
            title = stringResource(EventAlbumCopy.skipMeTitleRes()),
            subtitle = stringResource(EventAlbumCopy.skipMeHintRes(canEditWindow)),
            checked = state.skipOnlyMe && canEditWindow,
            enabled = canEditWindow,
            onCheckedChange = { onUpdateCollectWindowPolicy(state.copy(skipOnlyMe = it)) }
        )
        JoinConfigToggle(
            title = stringResource(EventAlbumCopy.screenshotsTitleRes()),
            subtitle = stringResource(EventAlbumCopy.screenshotsSubtitleRes()),
            checked = state.includeScreenshots,
            onCheckedChange = { onUpdateCollectWindowPolicy(state.copy(includeScreenshots = it)) }
        )
        JoinConfigToggle(
            title = stringResource(EventAlbumCopy.previewTitleRes()),
            subtitle = stringResource(EventAlbumCopy.previewSubtitleRes()),
            checked = state.previewBeforeCollect,
            onCheckedChange = { onUpdateCollectWindowPolicy(state.copy(previewBeforeCollect = it)) }
        )

        if (errorText != null) {
            Text(
                text = errorText,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.error
            )
        }
    }
}
