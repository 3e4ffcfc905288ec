/*
 * Renders a bottom-sheet form for an event album: a title, a start and end time window, three
 * switches, a fixed visibility row and a confirm button. All form values live in remembered
 * Compose state inside EventAlbumCreateSheet. The caller supplies only the saving, mode and error
 * flags and the callbacks. The title starts as a suggestion built from the window and follows
 * window changes until the user types something else. In create mode the button hands the trimmed
 * title and settings to onCreate; otherwise it calls onSkip. ToggleRow lays out each labelled
 * switch.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import java.util.Date
import java.util.Locale

/**
 * The caller owns isSaving and errorMessage and must switch them as the save progresses. The sheet
 * never changes them itself, and it reports results only through the callbacks.
 */
@Composable
fun EventAlbumCreateSheet(
    isSaving: Boolean,
    isCreateMode: Boolean = true,
    errorMessage: String? = null,
    canSkip: Boolean = false,
    onDismiss: () -> Unit,
    onSetupClick: (() -> Unit)? = null,
    onSkip: (() -> Unit)? = null,
    onCreate: (title: String, start: Date, end: Date, collectNew: Boolean, wifiOnly: Boolean, skipMe: Boolean) -> Unit,
) {
    // remember evaluates the default once when the sheet enters composition. After that, only the
    // pickers change the window.
    var windowStart by remember { mutableStateOf(EventAlbumCreateForm.defaultWindowStartDate()) }
    var windowEnd by remember { mutableStateOf(EventAlbumCreateForm.defaultWindowEndDate()) }
    val context = LocalContext.current
    // This is recomputed on every recomposition, but only its first value matters. The remember at
    // the title line ignores later values, and the LaunchedEffect keeps the title current after
    // that.
    val suggestion = stringResource(
        EventAlbumCopy.titleSuggestionRes(),
        EventAlbumCreateForm.suggestedTitle(windowStart, windowEnd),
    )
    var title by remember { mutableStateOf(suggestion) }
    // This is true while the title still follows the suggestion. The edit handler sets it to
    // false, and nothing in the sheet sets it back to true.
    var titleAuto by remember { mutableStateOf(true) }
    var collectNew by remember { mutableStateOf(true) }
    var wifiOnly by remember { mutableStateOf(true) }
    // This holds the raw switch choice. Every read combines it with canSkip, so a stored true has
    // no effect while canSkip is false.
    var skipMe by remember { mutableStateOf(false) }
    // The sheet opens fully expanded and skips the half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keep the suggested title in sync with the window until the user edits it.
    LaunchedEffect(windowStart, windowEnd) {
        // The effect also runs on first composition, so the initial title is rewritten once with
        // the suggestion. After that it reruns on each window change, but only while titleAuto
        // still holds.
        if (titleAuto) {
            title = context.getString(
                EventAlbumCopy.titleSuggestionRes(),
                EventAlbumCreateForm.suggestedTitle(windowStart, windowEnd, locale = Locale.getDefault()),
            )
        }
    }

    // The text is rebuilt only when either window bound changes. It feeds the subtitle of the
    // collect switch.
    val interval = remember(windowStart, windowEnd) {
        EventAlbumCreateForm.intervalText(
            windowStart = windowStart,
            windowEnd = windowEnd,
            locale = Locale.getDefault(),
            includesTime = true,
        )
    }

    // While isSaving is true, dismiss requests do not reach onDismiss. This keeps the caller from
    // tearing down the sheet mid-save.
    ModalBottomSheet(
        onDismissRequest = { if (!isSaving) onDismiss() },
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        // The sheet content scrolls vertically. The two padding calls stack, giving 24dp at the
        // sides, 8dp on top and 40dp at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = stringResource(EventAlbumCopy.createTitleRes()),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )

            // Each edit is compared with the suggestion for the current window. For example, if
            // the suggestion is "A" and the user types "A!", titleAuto turns false and later
            // window changes leave the title alone. Typing the exact suggestion back does not turn
            // following on again.
            OutlinedTextField(
                value = title,
                onValueChange = {
                    title = it
                    if (it != context.getString(
                            EventAlbumCopy.titleSuggestionRes(),
                            EventAlbumCreateForm.suggestedTitle(windowStart, windowEnd),
                        )
                    ) {
                        titleAuto = false
                    }
                },
                textStyle = MaterialTheme.typography.bodyLarge,
                label = { Text(stringResource(EventAlbumCopy.titleLabelRes())) },
                placeholder = { Text(stringResource(EventAlbumCopy.titlePlaceholderRes())) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(EventAlbumCopy.datesLabelRes()),
                    color = SysaTraColors.textSecondary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Moving the start past the end pulls the end forward to match, so start never
                // exceeds end. For example, with the end at 18:00, picking a 19:00 start sets both
                // to 19:00.
                EventAlbumWindowDateTimePicker(
                    label = stringResource(EventAlbumCopy.datesStartRes()),
                    value = windowStart,
                    onValueChange = { d ->
                        windowStart = d
                        if (d.after(windowEnd)) windowEnd = d
                    },
                )
                // An end earlier than the start is clamped to the start rather than rejected, so
                // the window can shrink to zero length but never invert.
                EventAlbumWindowDateTimePicker(
                    label = stringResource(EventAlbumCopy.datesEndRes()),
                    value = windowEnd,
                    onValueChange = { d ->
                        windowEnd = if (d.before(windowStart)) windowStart else d
                    },
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = stringResource(EventAlbumCopy.collectSectionRes()),
                    color = SysaTraColors.textSecondary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )

                // The subtitle resource is used as a format pattern with the interval text as its
                // argument. Locale.ROOT fixes the formatting rules; the interval was already
                // localized.
                ToggleRow(
                    title = stringResource(EventAlbumCopy.collectWindowTitleRes()),
                    subtitle = String.format(
                        Locale.ROOT,
                        stringResource(EventAlbumCopy.collectWindowSubtitleRes()),
                        interval,
                    ),
                    checked = collectNew,
                    onCheckedChange = { collectNew = it },
                )
                HorizontalDivider(color = SysaTraColors.border.copy(alpha = 0.4f))
                ToggleRow(
                    title = stringResource(EventAlbumCopy.wifiOnlyTitleRes()),
                    subtitle = stringResource(EventAlbumCopy.wifiOnlySubtitleRes()),
                    checked = wifiOnly,
                    onCheckedChange = { wifiOnly = it },
                )
                HorizontalDivider(color = SysaTraColors.border.copy(alpha = 0.4f))
                // When canSkip is false, the switch is disabled and shown off, and the hint
                // resource changes. The setup link appears beside it only if onSetupClick was also
                // given.
                ToggleRow(
                    title = stringResource(EventAlbumCopy.skipMeTitleRes()),
                    subtitle = stringResource(EventAlbumCopy.skipMeHintRes(canSkip)),
                    checked = skipMe && canSkip,
                    enabled = canSkip,
                    onCheckedChange = { skipMe = it },
                    extra = if (!canSkip && onSetupClick != null) {
                        {
                            Text(
                                text = stringResource(EventAlbumCopy.skipMeGoSetupRes()),
                                color = SysaTraColors.primary,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .clickable { onSetupClick() }
                                    .padding(end = 8.dp),
                            )
                        }
                    } else null,
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(EventAlbumCopy.visibilityLabelRes()),
                    color = SysaTraColors.textSecondary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
                // This row has no click handler or state. It always shows the friends visibility
                // text with a chevron.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, SysaTraColors.border, RoundedCornerShape(12.dp))
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(EventAlbumCopy.visibilityFriendsRes()), color = SysaTraColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
                        Text(stringResource(EventAlbumCopy.visibilityHintRes()), color = SysaTraColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = SysaTraColors.textTertiary)
                }
            }

            Text(
                text = stringResource(EventAlbumCopy.hiresFootnoteRes()),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )

            // The error text appears only outside create mode, and only when the message holds
            // non-blank text.
            if (!isCreateMode && !errorMessage.isNullOrBlank()) {
                Text(
                    text = errorMessage,
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // The button is enabled only for a non-blank title while not saving. This also applies
            // in skip mode, where the title is otherwise unused.
            SysaTraPrimaryButton(
                onClick = {
                    if (isCreateMode) {
                        // Surrounding whitespace is stripped before the check and the callback, so
                        // "  Trip " is passed on as "Trip".
                        val trimmed = title.trim()
                        if (trimmed.isNotEmpty()) {
                            // The last argument repeats the skipMe && canSkip rule, so a stale
                            // skipMe is never sent while skipping is unavailable.
                            onCreate(trimmed, windowStart, windowEnd, collectNew, wifiOnly, skipMe && canSkip)
                        }
                    } else {
                        // If onSkip is null, pressing the button in this mode does nothing.
                        onSkip?.invoke()
                    }
                },
                enabled = title.trim().isNotEmpty() && !isSaving,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // While saving, a spinner replaces the confirm label. The button is disabled at
                // the same time, so it cannot be pressed twice.
                if (isSaving) {
                    CircularProgressIndicator(modifier = Modifier.padding(4.dp))
                } else {
                    Text(stringResource(EventAlbumCopy.confirmCreateRes()))
                }
            }
        }
    }
}

/**
 * This lays out a title and subtitle on the left, an optional extra composable, and the switch at
 * the right edge.
 */
@Composable
private fun ToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
    extra: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the text column take all width not used by the extra and the switch.
        // Long text then wraps instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, color = SysaTraColors.textPrimary)
            Text(subtitle, color = SysaTraColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // The extra content, such as the setup link, sits between the text and the switch, taking
        // only the width it needs.
        extra?.invoke()
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
        )
    }
}
