package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import java.util.Locale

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
    // Simplified Chinese with full dates, whatever the device locale.
    val intervalText = remember(state.windowStart, state.windowEnd) {
        EventAlbumCreateForm.intervalText(
            state.windowStart,
            state.windowEnd,
            locale = Locale.SIMPLIFIED_CHINESE,
            fullDate = true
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
        // Locale.ROOT keeps the placeholder substitution from depending on the device locale. Each
        // callback below passes a whole copy of state with one field changed, so the caller owns
        // the state and must store it for the UI to update.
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

        // Each picker replaces only its own bound. Nothing here keeps the start before the end.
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
        // When the window can't be edited, this toggle shows as off and is disabled even if
        // skipOnlyMe is stored as true. The stored value is left unchanged, and the hint text
        // switches with canEditWindow.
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

        // An empty string still adds a blank Text; only null hides it.
        if (errorText != null) {
            Text(
                text = errorText,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.error
            )
        }
    }
}
