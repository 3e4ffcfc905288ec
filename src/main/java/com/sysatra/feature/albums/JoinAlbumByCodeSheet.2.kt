package com.sysatra.feature.albums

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.sysatra.core.common.DetectedInviteKind
import com.sysatra.core.common.InviteClipboardAutoFiller
import com.sysatra.core.common.InviteInputFormat
import com.sysatra.core.common.InviteLinkParser
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.ui.EnableFullScreenDialogWindowInsets
import java.util.Locale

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

/** 粘贴框当前内容。 */
private val MutableState<String>.pasteText: String get() = value

/** 输入框当前内容。 */
private val MutableState<String>.labelText: String get() = value

/** 读取系统剪贴板首条文本与时间戳；无可读内容时文本为 `null`。 */
private fun readClipboard(context: Context): Pair<String?, Long> {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Only the first clip item is used. coerceToText turns non-text items such as URIs into text,
    // and any missing step gives null.
    val text = clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
    // With no clip description the timestamp is 0L, which is what the filler then receives as the
    // change time.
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
    val (text, changedAt) = readClipboard(context)
    val code = filler.read(codeValue.codeText, text, changedAt)
    if (code != null) {
        // The code is normalized before it is stored, so the field never holds the raw clipboard
        // form.
        codeValue.setCode(InviteInputFormat.normalized(code))
        // A found code clears the invite input, so the two fields never both hold a value after a
        // hit.
        inviteInputValue.setInviteInput(null)
    } else if (codeValue.codeText.isEmpty()) {
        // This fallback runs only while no code is entered. A null clipboard text reaches the
        // parser as an empty string.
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
    val observer =
        LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            // ui and pasteBusy are the values passed in when this observer was created, while
            // codeValue is read fresh on each resume.
            val inputMode =
                ui.phase == JoinInvitePhase.Input &&
                    !pasteBusy &&
                    codeValue.codeText.isEmpty()
            if (!inputMode) return@LifecycleEventObserver
            // Only the timestamp is read first, so the filler can skip unchanged clipboard content
            // before applyClipboardIfNeeded reads the clipboard a second time.
            val (_, changedAt) = readClipboard(context)
            if (!filler.shouldReread(changedAt)) return@LifecycleEventObserver
            applyClipboardIfNeeded(filler, context, codeValue, inviteInputValue)
        }
    // If the lifecycle is already resumed when the observer is added, androidx replays the events
    // up to the current state, so this check runs at once as well as on later returns to the
    // foreground.
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer when the effect leaves composition stops resumes from reaching state
    // that is no longer shown.
    return disposableEffectScope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/** 未忙碌时才执行 [onClick]。 */
internal fun invokeUnless(
    busy: Boolean,
    onClick: () -> Unit,
) {
    // A click made while busy is dropped, not queued.
    if (!busy) onClick()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun sheetContent(
    ui: JoinInviteUi,
    sheetPurpose: JoinInvitePurpose,
    onClose: () -> Unit,
    preview: Boolean,
    onResolveClick: (JoinAlbumConfigUi) -> Unit,
    codeValue: MutableState<String>,
    inviteInputValue: MutableState<String>,
    onPasteClick: () -> Unit,
    detectedKind: DetectedInviteKind,
    dialogOpen: Boolean,
    dialogAlbumTitle: String,
    labelFocus: FocusRequester,
    onDismissLabelDialog: () -> Unit,
    dialogContext: Context,
    onPrepareJoinAsOwner: (JoinAlbumConfigUi) -> Unit,
    regenerateConfirmOpen: Boolean,
    onConfirmJoinAsAdmin: (JoinAlbumConfigUi) -> Unit,
    onDismissRegenerateConfirm: () -> Unit,
    outgoingR2Origin: MutableState<String?>,
    albumDescription: MutableState<String>,
    albumStartDate: MutableState<String>,
) {
    EnableFullScreenDialogWindowInsets()
    // The status bar inset is applied once through the modifier, and contentWindowInsets is zeroed
    // below so it is not added twice.
    Scaffold(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = when (ui.phase) {
                            // A blank or missing album title falls back to the generic settings
                            // title.
                            JoinInvitePhase.AlbumConfig ->
                                if (ui.albumConfig?.albumTitle.orEmpty().isBlank()) {
                                    stringResource(EventAlbumCopy.settingsTitleRes())
                                } else {
                                    // Locale.ROOT keeps the formatting independent of the device
                                    // locale. The album title is passed as an argument, not as
                                    // part of the pattern.
                                    String.format(
                                        Locale.ROOT,
                                        stringResource(EventAlbumCopy.joinConfigTitleRes()),
                                        ui.albumConfig?.albumTitle.orEmpty(),
                                    )
                                }
                            else -> stringResource(InviteJoinCopy.titleRes(), sheetPurpose)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                },
                navigationIcon = {
                    TextButton(
                        onClick = onClose,
                        enabled = !preview,
                    ) {
                    }
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = SysaTraColors.background,
                    ),
            )
        },
        bottomBar = {
            bottomBarContent(
                ui,
                preview,
                onResolveClick,
                codeValue,
                inviteInputValue,
                sheetPurpose,
                onPasteClick,
            )
        },
        containerColor = SysaTraColors.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        content = { padding ->
            scaffoldBody(
                ui,
                detectedKind,
                dialogOpen,
                preview,
                dialogAlbumTitle,
                sheetPurpose,
                labelFocus,
                onDismissLabelDialog,
                dialogContext,
                onPrepareJoinAsOwner,
                regenerateConfirmOpen,
                onConfirmJoinAsAdmin,
                onDismissRegenerateConfirm,
                codeValue,
                outgoingR2Origin,
                inviteInputValue,
                albumDescription,
                albumStartDate,
                padding,
            )
        },
    )
}
