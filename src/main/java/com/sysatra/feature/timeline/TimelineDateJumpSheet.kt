/*
 * Shows a modal bottom sheet with a date picker limited to 1970 through today, and hands the
 * chosen day back as a local start-of-day epoch. The picker works in UTC midnights. Today's local
 * day start is therefore converted into that form for the initial selection and the upper bound.
 * The confirm button converts the selection back before calling onJump. Cancel and dismissing the
 * sheet both call onDismiss.
 */
package com.sysatra.feature.timeline

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimelineDateJumpSheet(onJump: (epochMs: Long) -> Unit, onDismiss: () -> Unit) {
    // Local start of today; the picker only deals in UTC midnights, hence the conversion on the
    // next line.
    val today = TimelineDateJumpCalendar.startOfDay(System.currentTimeMillis())
    val todayStartUtc = TimelineDateJumpCalendar.localStartOfDayToUtcMidnight(today)
    val maxYear = TimelineDateJumpCalendar.currentYear()
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = todayStartUtc,
        yearRange = IntRange(1970, maxYear),
        selectableDates = object : SelectableDates {
            // Days after today are disabled; today itself stays selectable because the comparison
            // includes equality.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcTimeMillis <= todayStartUtc
            // Mirrors yearRange; later days within the current year are still blocked by
            // isSelectableDate.
            override fun isSelectableYear(year: Int): Boolean = year in 1970..maxYear
        },
    )

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.Background,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(TimelineDateJumpCopy.actionRes()),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 4.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = SysaTraColors.TextPrimary,
            )
            // Title, headline and mode toggle are suppressed, so the sheet's own Text is the only
            // heading and only calendar input is offered.
            DatePicker(
                state = datePickerState,
                modifier = Modifier.fillMaxWidth(),
                title = null,
                headline = {},
                showModeToggle = false,
                colors = DatePickerDefaults.colors(containerColor = SysaTraColors.Background),
            )
            // With nothing selected the jump falls back to today, and the UTC midnight is turned
            // back into a local day start before onJump sees it.
            SysaTraPrimaryButton(
                onClick = {
                    val selectedUtcMidnight = datePickerState.selectedDateMillis ?: todayStartUtc
                    onJump(TimelineDateJumpCalendar.utcMidnightToLocalStartOfDay(selectedUtcMidnight))
                },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            ) {
                Text(text = stringResource(TimelineDateJumpCopy.actionRes()))
            }
            // Cancel and a dismiss gesture share onDismiss, so neither one reaches onJump.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(end = 8.dp, bottom = 16.dp),
            ) {
                Text(text = stringResource(com.sysatra.feature.common.R.string.common_cancel))
            }
        }
    }
}
