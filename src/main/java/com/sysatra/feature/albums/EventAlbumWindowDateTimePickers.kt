/*
 * Shows a labelled row with a formatted date-time that, when tapped, opens a dialog combining a
 * Material 3 DatePicker with two numeric fields for hour and minute. The dialog takes its starting
 * state from the incoming Date. Only the OK button reports a new Date through onValueChange, while
 * cancel or dismiss just closes the dialog. The DatePicker works in UTC-midnight millis while hour
 * and minute are local. So localDateToUtcMidnightMillis turns the local day into the picker's
 * form, and mergeDateTime turns the picked day back and joins it with the local hour and minute.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.sysatra.core.design.theme.SysaTraColors

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Composable
fun EventAlbumWindowDateTimePicker(
  label: String,
  value: Date,
  onValueChange: (Date) -> Unit,
  modifier: Modifier = Modifier
) {
  // Dialog visibility lives only in this composable; both dismiss and confirm set it back to
  // false.
  var showPicker by remember { mutableStateOf(false) }

  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .clickable { showPicker = true }
        .padding(vertical = 10.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(text = label, color = SysaTraColors.textSecondary)
    Text(
      text = remember(value) {
        // Keyed on value, so the text is formatted again only when the date changes, using the
        // device's current default locale.
        EventAlbumCreateForm.pickerRowText(value, Locale.getDefault())
      },
      color = SysaTraColors.textPrimary,
      fontWeight = FontWeight.Medium
    )
  }

  if (showPicker) {
    // 与 Java `Calendar` 的 timeZone 相对：DatePicker 用 UTC 0 点 ↔ 本地，时:分用 LOCAL
    key(value.time) {
      // Sits inside key(value.time), so a changed value drops the dialog's remembered picker
      // state. rememberDatePickerState uses its initial millis only once, so without the key the
      // picker would keep showing the old day.
      EventAlbumDateTimePickerDialog(
        label = label,
        date = value,
        onDismiss = { showPicker = false },
        onConfirm = { picked ->
          onValueChange(picked)
          showPicker = false
        }
      )
    }
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EventAlbumDateTimePickerDialog(
  label: String,
  date: Date,
  onDismiss: () -> Unit,
  onConfirm: (Date) -> Unit
) {
  // This Calendar uses the default time zone, so reading hour and minute from it gives the local
  // wall-clock time of date.
  val cal =
    remember(date) { Calendar.getInstance().apply { time = date } }
  // The initial selection must be UTC midnight of the local day; passing the raw millis could make
  // the picker highlight a neighbouring day in zones offset from UTC.
  val datePickerState =
    rememberDatePickerState(
      initialSelectedDateMillis = localDateToUtcMidnightMillis(cal)
    )
  // Edits stay inside the dialog until OK; keying on date resets them when a new date arrives.
  var hour by remember(date) { mutableStateOf(cal.get(Calendar.HOUR_OF_DAY)) }
  var minute by remember(date) { mutableStateOf(cal.get(Calendar.MINUTE)) }

  Dialog(onDismissRequest = onDismiss) {
    Surface(
      shape = RoundedCornerShape(16.dp),
      color = SysaTraColors.background
    ) {
      Column(
        Modifier
          .padding(horizontal = 8.dp, vertical = 12.dp)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        Text(
          text = label,
          modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.titleMedium
        )
        // Title and headline are null because the label Text above already heads the dialog.
        DatePicker(state = datePickerState, title = null, headline = null)
        EventAlbumDigitalTimeInput(
          hour = hour,
          minute = minute,
          onHourChange = { hour = it },
          onMinuteChange = { minute = it },
          modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
        Row(
          Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, end = 8.dp),
          horizontalArrangement = Arrangement.End,
          verticalAlignment = Alignment.Top
        ) {
          TextButton(onClick = onDismiss) { Text(stringResource(com.sysatra.app.R.string.action_cancel)) }
          // Confirms the selected day plus the edited hour and minute; seconds and milliseconds
          // become zero.
          TextButton(
            onClick = {
              onConfirm(mergeDateTime(datePickerState.selectedDateMillis, hour, minute))
            }
          ) { Text(stringResource(com.sysatra.app.R.string.action_ok)) }
        }
      }
    }
  }
}

@Composable
private fun EventAlbumDigitalTimeInput(
  hour: Int,
  minute: Int,
  onHourChange: (Int) -> Unit,
  onMinuteChange: (Int) -> Unit,
  modifier: Modifier = Modifier
) {
  Row(
    modifier = modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = stringResource(R.string.albums_time),
      color = SysaTraColors.textSecondary,
      style = MaterialTheme.typography.bodyMedium
    )
    // Each keystroke keeps only the last two digits and then clamps them. With 09 shown, typing 5
    // gives 095, then 95, then 23, and typing 123 gives 23.
    OutlinedTextField(
      value = String.format("%02d", hour),
      onValueChange = { t ->
        // Input without digits leaves the value unchanged
        val d = t.filter { it.isDigit() }.takeLast(2).toIntOrNull()
        if (d != null) onHourChange(d.coerceIn(0, 23))
      },
      modifier = Modifier.weight(1f),
      label = { Text(stringResource(R.string.albums_hour)) },
      singleLine = true,
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
    Text(":", style = MaterialTheme.typography.titleLarge)
    // Follows the same rule as the hour field but clamps to 0..59, so 095 becomes 59.
    OutlinedTextField(
      value = String.format("%02d", minute),
      onValueChange = { t ->
        val d = t.filter { it.isDigit() }.takeLast(2).toIntOrNull()
        if (d != null) onMinuteChange(d.coerceIn(0, 59))
      },
      modifier = Modifier.weight(1f),
      label = { Text(stringResource(R.string.albums_minute)) },
      singleLine = true,
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
  }
}

/**
 * Reads year, month and day from the picker millis in UTC, so the picker's day is kept whatever
 * the local offset. It then builds a local Calendar at hour:minute:00.000. With no day selected it
 * returns the current moment and ignores hour and minute.
 */
fun mergeDateTime(selectedDateMillis: Long?, hour: Int, minute: Int): Date {
  val utcSel = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
  if (selectedDateMillis != null) {
    utcSel.timeInMillis = selectedDateMillis
    // set(...) does not touch the milliseconds left over from getInstance's current time, so they
    // are cleared separately.
    val out =
      Calendar.getInstance().apply {
        set(
          utcSel.get(Calendar.YEAR),
          utcSel.get(Calendar.MONTH),
          utcSel.get(Calendar.DAY_OF_MONTH),
          hour,
          minute,
          0
        )
        set(Calendar.MILLISECOND, 0)
      }
    return out.time
  }
  return Date()
}

/**
 * Does the reverse of the day step in mergeDateTime. It copies the local year, month and day of
 * cal into a UTC calendar at 00:00:00.000, the form DatePicker uses for selected millis, and
 * ignores the time fields of cal.
 */
fun localDateToUtcMidnightMillis(cal: Calendar): Long {
  val u = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
  u.set(
    cal.get(Calendar.YEAR),
    cal.get(Calendar.MONTH),
    cal.get(Calendar.DAY_OF_MONTH),
    0,
    0,
    0
  )
  // Needed because set() leaves the milliseconds of the current time in place, which would move
  // the result off exact midnight.
  u.set(Calendar.MILLISECOND, 0)
  return u.timeInMillis
}
