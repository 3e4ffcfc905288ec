/*
 * Drives the join-album-by-code sheet: small callbacks write the typed or picked code, the error
 * text, the clipboard suggestion and the scanner flag into caller-owned MutableState holders, and
 * the composables read those values back. Typed and picked codes are normalized with
 * InviteInputFormat before storage, and any change clears the error and calls onAccepted. Scanned
 * text goes through InviteLinkParser first: unreadable scans set an error, and valid ones are
 * stored and submitted at once when they reach six characters. JoinInviteInputBody is stateless:
 * it draws the code field, a status line driven by DetectedInviteKind and the buttons, and reports
 * every action through its lambdas. JoinResultView and JoinErrorView are the end screens, and
 * JoinConfigToggle is a labelled switch row.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import com.sysatra.core.common.InviteInputFormat
import com.sysatra.core.common.InviteLinkParser
import com.sysatra.feature.socialpublish.ui.EnableFullScreenDialogWindowInsets
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.common.DetectedInviteKind
import com.sysatra.core.design.components.SysaTraEmptyState
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import androidx.compose.material3.Switch
import java.util.Date

// This file holds one slice of the join-album-by-code sheet: the handlers for editing the code,
// choosing a suggested code, opening the scanner, typing, submitting and closing the scanner,
// the scanner content itself, and a title style lookup. The members below are declared in other parts.
// readClipboard is declared in JoinAlbumByCodeSheet.kt.
private val MutableState<String>.inputText: String get() = value

/**
 * Normalizes at read time, so a draft written raw by onDraftChanged is still submitted in the same
 * form that the typing and scanning paths store.
 */
private fun MutableState<String>.pendingCode(): String = InviteInputFormat.normalized(value)

private fun MutableState<Boolean>.setScannerVisible(visible: Boolean) {
    value = visible
}

private fun MutableState<String>.setInput(s: String) {
    value = s
}

private fun MutableState<String>.setDraft(s: String) {
    value = s
}

/**
 * Passing null clears the message.
 */
private fun MutableState<String?>.setError(s: String?) {
    value = s
}

private fun MutableState<String?>.setClipboardInvite(s: String?) {
    value = s
}

/** Texts of the join sheet's input, result and error views. */
private object StringIds {
    val ConfirmJoin = R.string.albums_apply_join
    val JoinAlbumScanQrCTA = R.string.albums_scan_qr
    val JoinAlbumSuccessDescFormatted = R.string.albums_joined_album_notice
    /**
     * These three ids come from the app module's R class and the rest from this module's, so each
     * string must exist in the module named here.
     */
    val JoinAlbumSuccessDesc = com.sysatra.app.R.string.albums_join_success_desc
    val JoinAlbumSuccessTitle = com.sysatra.app.R.string.albums_join_success_title
    val Done = R.string.albums_done
    val GotIt = R.string.albums_got_it
    val JoinAlbumErrorRescanCTA = com.sysatra.app.R.string.albums_join_error_rescan
}

/**
 * Order matters here: the normalized value is stored before the clipboard check, so the emptiness
 * test sees the new input. An edit that normalizes to nothing therefore brings the clipboard
 * suggestion back.
 */
fun onInputChanged(
    onAccepted: () -> Unit,
    draft: MutableState<String>,
    error: MutableState<String?>,
    context: Context,
    clipboardInvite: MutableState<String?>,
    value: String
) {
        draft.setInput(InviteInputFormat.normalized(value))
        error.setError(null)
        onAccepted()
        // The clipboard is read on every edit, even when the field is non-empty and the result is
        // thrown away. A null clip is parsed as an empty string.
        val clipText = readClipboard(context).first
        // Offer the clipboard invite only while the input field is empty.
        clipboardInvite.setClipboardInvite(
            if (draft.inputText.isEmpty()) InviteLinkParser.inviteInput(clipText ?: "") else null
        )
}

/**
 * Choosing a candidate fills the field, so the clipboard suggestion is cleared instead of
 * recomputed as onInputChanged does.
 */
fun onCandidateSelected(
    onAccepted: () -> Unit,
    draft: MutableState<String>,
    clipboardInvite: MutableState<String?>,
    error: MutableState<String?>,
    candidate: String
) {
        draft.setInput(InviteInputFormat.normalized(candidate))
        clipboardInvite.setClipboardInvite(null)
        error.setError(null)
        onAccepted()
}

/**
 * Only raises the flag. The scanner's result and dismiss handlers in JoinAlbumScannerContent lower
 * it again, as does closeScanner.
 */
fun openScanner(scannerVisible: MutableState<Boolean>) {
                scannerVisible.setScannerVisible(true)
}

/**
 * Stores the value as given, without normalizing it. pendingCode normalizes it later, at submit
 * time.
 */
fun onDraftChanged(draft: MutableState<String>, value: String) {
                draft.setDraft(value)
}

/**
 * Sends the normalized draft with no length check, unlike the scanner path, which submits only at
 * six or more characters.
 */
fun onSubmitClicked(onSubmit: (String) -> Unit, draft: MutableState<String>) {
                onSubmit(draft.pendingCode())
}

fun closeScanner(scannerVisible: MutableState<Boolean>) {
                    scannerVisible.setScannerVisible(false)
}

@Composable
fun JoinAlbumScannerContent(
    onAccepted: () -> Unit,
    onSubmit: (String) -> Unit,
    scannerVisible: MutableState<Boolean>,
    error: MutableState<String?>,
    draft: MutableState<String>,
    context: Context
) {
        EnableFullScreenDialogWindowInsets()
        // The callback is rebuilt only when context, onAccepted or onSubmit change. The three
        // state holders are captured from the composition that built it.
        val onResult: (String) -> Unit = remember(context, onAccepted, onSubmit) {
            { raw: String ->
                scannerVisible.setScannerVisible(false)
                // The scanner is hidden before parsing, so it closes on both a bad scan and a good
                // one.
                val value = InviteLinkParser.inviteInput(raw)
                if (value == null) {
                    // On an unreadable scan the draft keeps its previous value and only the error
                    // is set.
                    error.setError(context.getString(InviteJoinCopy.invalidCodeRes()))
                } else {
                    // For example, a scan that normalizes to five characters stays in the field
                    // for a manual submit, while one with six or more is also passed to onSubmit
                    // below.
                    draft.setInput(InviteInputFormat.normalized(value))
                    error.setError(null)
                    onAccepted()
                    // Submit right away once the scanned code is long enough.
                    if (InviteInputFormat.normalized(draft.inputText).length >= 6) {
                        onSubmit(InviteInputFormat.normalized(draft.inputText))
                    }
                }
            }
        }
        // Remembered without keys, so the same lambda survives every recomposition. Dismissing
        // only hides the scanner and leaves draft and error unchanged.
        val onDismiss = remember {
            { scannerVisible.setScannerVisible(false) }
        }
        InviteCodeScannerSheet(
            onResult = onResult,
            onDismiss = onDismiss,
        )
}

/**
 * Reads the current theme's titleLarge, so it must be called inside a MaterialTheme composition.
 */
@Composable
internal fun MaterialThemeTypographyTitle(): TextStyle = MaterialTheme.typography.titleLarge

/**
 * The field shows only the code it is passed, and every edit goes out through onCodeChange. The
 * confirm button appears only when submitValue is non-null and submits that value rather than
 * code. busy disables only the secondary scan button.
 */
@Composable
internal fun JoinInviteInputBody(
    code: String,
    kind: DetectedInviteKind,
    submitValue: String?,
    showSecondary: Boolean,
    busy: Boolean,
    errorMessage: String?,
    subtitle: String,
    placeholder: String,
    helper: String,
    requester: FocusRequester,
    onCodeChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    onSecondary: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = 24.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Box(
            modifier =
                Modifier
                    .size(36.dp)
                    .background(SysaTraColors.primarySubtle, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.ConfirmationNumber,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = SysaTraColors.primary,
            )
        }
        Text(
            text = subtitle,
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Remembered so the same transformation instance is kept across recompositions. It changes
        // how the code is drawn, not the string passed to onCodeChange.
        val transformation = remember { InviteCodeVisualTransformation() }
        // An Incomplete code gets a thin neutral border, and any detected kind gets a thicker
        // primary border at 55% opacity, so the frame signals a recognised invite.
        val borderColor =
            if (kind == DetectedInviteKind.Incomplete) {
                SysaTraColors.border
            } else {
                SysaTraColors.primary.copy(alpha = 0.55f)
            }
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(SysaTraColors.surface, RoundedCornerShape(SysaTraRadius.md.dp))
                    .border(
                        width = if (kind == DetectedInviteKind.Incomplete) 1.dp else 1.5.dp,
                        color = borderColor,
                        shape = RoundedCornerShape(SysaTraRadius.md.dp),
                    )
                    .padding(horizontal = 12.dp, vertical = 18.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // KeyboardCapitalization.Characters only hints the keyboard. Lower-case input can
            // still reach onCodeChange, which is why the callbacks normalize.
            BasicTextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier.fillMaxWidth().focusRequester(requester),
                textStyle =
                    TextStyle(
                        color = SysaTraColors.textPrimary,
                        fontSize = 28.sp,
                        fontFamily =
                            FontFamily.Monospace,
                        letterSpacing = 6.sp,
                        textAlign = TextAlign.Center,
                    ),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                singleLine = true,
                visualTransformation = transformation,
                cursorBrush = SolidColor(SysaTraColors.primary),
                decorationBox = { inner ->
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        // The placeholder uses the field's font, size and spacing so it lines up
                        // with typed text. inner() is drawn after it, so the cursor sits on top.
                        if (code.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = SysaTraColors.textTertiary,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 28.sp,
                                letterSpacing = 6.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                        inner()
                    }
                },
            )
        }
        Text(
            text = helper,
            modifier = Modifier.fillMaxWidth(),
            color = SysaTraColors.textTertiary,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )

        // Detection / status chip.
        when (kind) {
            DetectedInviteKind.FamilyPk,
            DetectedInviteKind.GroupCg,
            DetectedInviteKind.AlbumToken,
            -> {
                // The inner else branch covers AlbumToken, the only kind left in this branch.
                val detectedLabel =
                    when (kind) {
                        DetectedInviteKind.FamilyPk -> stringResource(InviteJoinCopy.detectedFamilyRes())
                        DetectedInviteKind.GroupCg -> stringResource(InviteJoinCopy.detectedGroupRes())
                        else -> stringResource(InviteJoinCopy.detectedAlbumRes())
                    }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = SysaTraColors.success,
                    )
                    Text(
                        text = detectedLabel,
                        modifier = Modifier.padding(start = 6.dp),
                        color = SysaTraColors.success,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            DetectedInviteKind.Incomplete -> {
                // The minimum-length hint appears only for non-empty codes that normalize to fewer
                // than six characters. For example, "AB12" shows it, while an empty field or an
                // Incomplete code of six or more shows nothing.
                if (code.isNotEmpty() && InviteInputFormat.normalized(code).length < 6) {
                    Text(
                        text = stringResource(InviteJoinCopy.minLengthRes()),
                        color = SysaTraColors.textTertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        if (submitValue != null) {
            // The click lambda captures the submitValue from this composition, so the value sent
            // is the one the button was drawn for.
            SysaTraPrimaryButton(
                onClick = { onSubmit(submitValue) },
                text = {
                    Text(
                        text = stringResource(StringIds.ConfirmJoin),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                },
            )
        }
        if (showSecondary) {
            // This button opens the scan flow through onSecondary and is the only control that
            // busy disables.
            SysaTraSecondaryOutlinedButton(
                onClick = onSecondary,
                enabled = !busy,
                text = { Text(stringResource(StringIds.JoinAlbumScanQrCTA)) },
            )
        }
        if (errorMessage != null) {
            // The error line is drawn below both buttons, after the status line.
            Text(
                text = errorMessage,
                color = SysaTraColors.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun JoinResultView(
    albumName: String,
    onDone: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With a non-empty album name the formatted notice includes the name. An empty name falls
        // back to the generic success text.
        val description =
            if (albumName.isNotEmpty()) {
                stringResource(StringIds.JoinAlbumSuccessDescFormatted, albumName)
            } else {
                stringResource(StringIds.JoinAlbumSuccessDesc)
            }
        // SysaTraEmptyState passes a modifier into the icon lambda and is given an 80 dp container
        // with a 40 dp icon.
        SysaTraEmptyState(
            icon = { iconModifier -> Icon(Icons.Filled.CheckCircle, null, iconModifier, tint = SysaTraColors.success) },
            title = stringResource(StringIds.JoinAlbumSuccessTitle),
            description = description,
            iconContainerSize = 80.dp,
            iconInnerSize = 40.dp,
            titleStyle = MaterialTheme.typography.headlineSmall,
        )
        SysaTraPrimaryButton(
            onClick = onDone,
            text = {
                Text(
                    text = stringResource(StringIds.Done),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
            },
        )
    }
}

@Composable
internal fun JoinErrorView(
    title: String,
    description: String,
    onDone: () -> Unit,
    onRescan: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The error screen draws its own 80 dp circular warning badge and passes icon = null to
        // SysaTraEmptyState below, so that call shows only the title and description.
        Box(
            modifier =
                Modifier
                    .size(80.dp)
                    .background(SysaTraColors.errorSubtle, CircleShape)
                    .border(1.dp, SysaTraColors.error.copy(alpha = 0.35f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = SysaTraColors.error,
            )
        }
        SysaTraEmptyState(
            icon = null,
            title = title,
            description = description,
            titleStyle = MaterialTheme.typography.headlineSmall,
        )
        // The acknowledge button only calls onDone. Scanning again goes through the outlined
        // button and onRescan.
        SysaTraPrimaryButton(
            onClick = onDone,
            text = {
                Text(
                    text = stringResource(StringIds.GotIt),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
            },
        )
        SysaTraSecondaryOutlinedButton(
            onClick = onRescan,
            text = { Text(stringResource(StringIds.JoinAlbumErrorRescanCTA)) },
        )
    }
}

// Upper-cases the input and inserts a ':' after the first four characters of a 5 to 8 character code that has none.
private fun autoColonChain(raw: String): String {
    val base = raw.uppercase().filter { it.isLetterOrDigit() || it == ':' }
    if (base.startsWith("CG3M:")) return base
    val colonIdx = base.indexOf(':')
    if (colonIdx >= 0) return base.substring(0, colonIdx + 1) + base.substring(colonIdx + 1).filter { it.isLetterOrDigit() }
    val afterPrefix = base.take(4).filter { it.isLetterOrDigit() } + base.drop(4).filter { it.isLetterOrDigit() || it == ':' }
    return if (afterPrefix.length >= 5 && afterPrefix.length <= 8 && afterPrefix.drop(4).all { it.isLetterOrDigit() }) afterPrefix.take(4) + ":" + afterPrefix.drop(4) else raw
}

// Top-level helpers of the album-join sheet: a labelled switch row used for album
// settings, the callbacks that push changed settings and picked window dates back to
// the caller, and the small setters for the sheet's string states.
@Composable
internal fun JoinConfigToggle(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    // SpaceBetween with a weighted text column keeps the switch at the row's end. The column takes
    // the remaining width, minus a 12 dp gap, and long titles wrap instead of pushing the switch
    // off screen.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
        ) {
            Text(title, color = SysaTraColors.textPrimary)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
        }
        // The switch is controlled. It shows checked as given, and onCheckedChange receives the
        // requested new value, which the caller must store for the switch to move. enabled
        // defaults to true.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
        )
    }
}


private fun JoinInviteAlbumConfigBody_onWindowStart(
    config: JoinAlbumConfigUi,
    onUpdate: (JoinAlbumConfigUi) -> Unit,
    date: Date,
) {
    val nextEnd = if (date.after(config.windowEnd)) date else config.windowEnd
    onUpdate(config.copy(windowStart = date, windowEnd = nextEnd))
}

private fun JoinInviteAlbumConfigBody_onWindowEnd(
    config: JoinAlbumConfigUi,
    onUpdate: (JoinAlbumConfigUi) -> Unit,
    date: Date,
) {
    // The end never falls before the current start.
    val nextEnd = if (date.before(config.windowStart)) config.windowStart else date
    onUpdate(config.copy(windowEnd = nextEnd))
}






private fun JoinAlbumByCodeSheet_setFirstInput(state: MutableState<String>, value: String) { state.value = value }

private fun JoinAlbumByCodeSheet_setSecondInput(state: MutableState<String>, value: String) { state.value = value }

private fun JoinAlbumByCodeSheet_setThirdInput(state: MutableState<String>, value: String) { state.value = value }

private fun JoinAlbumByCodeSheet_setFourthInput(state: MutableState<String>, value: String) { state.value = value }
