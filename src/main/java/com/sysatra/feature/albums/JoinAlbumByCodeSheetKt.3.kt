package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import java.util.Date

// Top-level helpers of the album-join sheet: a labelled switch row used for album
// settings, the callbacks that push changed settings and picked window dates back to
// the caller, and the small setters for the sheet's string states.
@Composable
private fun JoinConfigToggle(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weight lets the text take all the width the switch leaves, so long titles wrap and
        // the switch stays at the right edge.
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
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
        )
    }
}

/**
 * Each flag callback sends the whole config back with only its one field changed.
 */
private fun JoinInviteAlbumConfigBody_onFlagThree(
    onUpdate: (JoinAlbumConfigUi) -> Unit,
    config: JoinAlbumConfigUi,
    value: Boolean,
) = onUpdate(config.copy(requireApprovalToShare = value))

/**
 * The caller always gets start and end together in one update, so it never sees a window whose end
 * falls before its start.
 */
private fun JoinInviteAlbumConfigBody_onWindowStart(
    config: JoinAlbumConfigUi,
    onUpdate: (JoinAlbumConfigUi) -> Unit,
    date: Date,
) {
    // When the new start is after the current end, the end moves up to the start, so the window
    // never inverts. For example, with the end on day 5, picking day 8 as the start sets both to
    // day 8.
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

private fun JoinInviteAlbumConfigBody_onFlagSix(
    onUpdate: (JoinAlbumConfigUi) -> Unit,
    config: JoinAlbumConfigUi,
    value: Boolean,
) = onUpdate(config.copy(removeMetadata = value))

private fun JoinInviteAlbumConfigBody_onFlagSeven(
    onUpdate: (JoinAlbumConfigUi) -> Unit,
    config: JoinAlbumConfigUi,
    value: Boolean,
) = onUpdate(config.copy(showContributorNames = value))

private fun JoinInviteAlbumConfigBody_onFlagEight(
    onUpdate: (JoinAlbumConfigUi) -> Unit,
    config: JoinAlbumConfigUi,
    value: Boolean,
) = onUpdate(config.copy(hideExifFromAdmin = value))

private fun JoinInviteAlbumConfigBody_onFlagNine(
    onUpdate: (JoinAlbumConfigUi) -> Unit,
    config: JoinAlbumConfigUi,
    value: Boolean,
) = onUpdate(config.copy(hideContributorIdentity = value))


/**
 * These setters store the text exactly as given, with no trimming or checks.
 */
private fun JoinAlbumByCodeSheet_setFirstInput(state: MutableState<String>, value: String) { state.value = value }

private fun JoinAlbumByCodeSheet_setSecondInput(state: MutableState<String>, value: String) { state.value = value }

private fun JoinAlbumByCodeSheet_setThirdInput(state: MutableState<String>, value: String) { state.value = value }

private fun JoinAlbumByCodeSheet_setFourthInput(state: MutableState<String>, value: String) { state.value = value }
