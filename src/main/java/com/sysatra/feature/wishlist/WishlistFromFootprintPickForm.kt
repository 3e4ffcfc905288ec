package com.sysatra.feature.wishlist

// Pick-step form cards (project / executor name, time of day, display name) moved out of
// WishlistFromFootprintPage.kt: they read UiState fields and ViewModel members that stand nowhere.

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraTypography
import com.sysatra.feature.wishlist.R
import com.sysatra.feature.wishlist.domain.WishlistDraftCreditKind
import com.sysatra.feature.wishlist.domain.WishlistFootprintEmptyKind
import com.sysatra.feature.wishlist.domain.WishlistFootprintPickPresentation
import com.sysatra.feature.wishlist.domain.WishlistFootprintRowFrame
import com.sysatra.feature.wishlist.domain.WishlistFootprintSourceRow
import com.sysatra.feature.wishlist.domain.WishlistQuotaManage
import com.sysatra.feature.wishlist.domain.wishlistAiDraftCanCreate
import com.sysatra.feature.wishlist.domain.wishlistFootprintCanContinue
import com.sysatra.feature.wishlist.domain.wishlistFootprintPickPresentation
import com.sysatra.feature.wishlist.domain.wishlistFootprintRouteClusters
import com.sysatra.feature.wishlist.domain.wishlistFootprintVisibleThumbs
import com.sysatra.feature.wishlist.domain.wishlistVisitDayLabel
import java.util.Locale
import java.util.TimeZone

@Composable
private fun WishlistFootprintPick(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    profileDisplayName: String?,
    modifier: Modifier = Modifier,
) {
    // Compares only the language code, so every "zh" locale counts, whatever its region or script.
    val isZh = Locale.getDefault().language == "zh"

    // Captured once for the life of this composable. The time zone offset handed to the date
    // picker is taken at this instant.
    val today = remember { System.currentTimeMillis() }
    var datePick by remember { mutableStateOf<WishlistFootprintDateField?>(null) }
    var captureCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }

    Column(
        modifier = modifier.fillMaxSize(),
    ) {
            // weight(1f) lets the form take the height left over after the bottom bar. Scrolling
            // is turned off while a swipe is armed.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(
                        rememberScrollState(),
                        enabled = !state.swipeArmed,
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Project and executor name
                WishlistFootprintCard {
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_project_name_label),
                        style = SysaTraTypography.titleMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_project_name_subtitle),
                        style = SysaTraTypography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    WishlistAsyncTextPickerField(
                        value = state.projectNameDraft,
                        options = state.projectNameOptions,
                        onValueChange = { model.setProjectName(it) },
                        onFetchOptions = { prefix -> model.fetchProjectSuggestions(prefix) },
                        hint = stringResource(R.string.wishlist_from_footprint_hint),
                        enabled = true,
                        modifier = Modifier.fillMaxWidth(),
                        onClear = { model.setProjectName("") },
                    )

                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_task_executor_label),
                        style = SysaTraTypography.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_task_executor_multi_label),
                        style = SysaTraTypography.labelMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    WishlistFootprintDropdownField(
                        title = estimateExecutorLabel(state.taskExecutorNameValue),
                        options = state.taskExecutorNameOptions,
                        selectedValue = state.taskExecutorNameValue,
                        onSelected = { model.toggleTaskExecutorName(it) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // Time range
                WishlistFootprintCard {
                    // Local to this card, whereas datePick lives in the enclosing composable. The
                    // two picker dialogs are tracked independently.
                    var timePick by remember { mutableStateOf<TimeField?>(null) }

                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_time_title),
                        style = SysaTraTypography.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_time_subtitle),
                        style = SysaTraTypography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.wishlist_from_footprint_time_use_constant_label),
                            style = SysaTraTypography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(8.dp))
                        Switch(
                            checked = state.useConstantTimeRange,
                            onCheckedChange = { model.setUseConstantTimeRange(it) },
                        )
                    }

                    Spacer(Modifier.height(12.dp))
                    WishlistFootprintTimeRow(
                        label = stringResource(R.string.wishlist_from_footprint_from),
                        isoDate = state.dayStartIsoUtc,
                        isoTime = state.timeFromText,
                        enabled = !state.useConstantTimeRange,
                        onOpenDate = { datePick = WishlistFootprintDateField.From },
                        onOpenTime = { timePick = TimeField.From },
                    )

                    Spacer(Modifier.height(12.dp))
                    WishlistFootprintTimeRow(
                        label = stringResource(R.string.wishlist_from_footprint_to),
                        isoDate = state.dayEndIsoUtc,
                        isoTime = state.timeToText,
                        enabled = !state.useConstantTimeRange,
                        onOpenDate = { datePick = WishlistFootprintDateField.To },
                        onOpenTime = { timePick = TimeField.To },
                    )

                    // Copied to a local val so the when branches below can smart-cast it.
                    val pick = datePick
                    if (pick != null) {
                        val rawText = when (pick) {
                            WishlistFootprintDateField.From -> state.dayStartIsoUtc
                            WishlistFootprintDateField.To -> state.dayEndIsoUtc
                        }

                        // Only the part before "T" seeds the date picker. For example,
                        // "yyyy-MM-ddTHH:mm" gives "yyyy-MM-dd". Text with no "T" is used whole.
                        val normalized = WishlistTimeTextRules.normalizeDatetimeText(rawText)
                        val initialDate = normalized
                            .substringBefore("T")
                            .ifBlank {
                                // An empty date part throws during composition rather than opening
                                // the picker with a guess.
                                throw IllegalArgumentException("WishlistFromFootprint: invalid date text '${rawText}'")
                            }

                        val title = when (pick) {
                            WishlistFootprintDateField.From -> stringResource(R.string.wishlist_from_footprint_date_title_from)
                            WishlistFootprintDateField.To -> stringResource(R.string.wishlist_from_footprint_date_title_to)
                        }

                        // Only the date portion of the existing text is replaced and its time is
                        // kept. Setting From goes through setDayStartIsoUtcAndAdjustDayEnd, while
                        // setting To only sets the end. The picker is closed afterwards.
                        fun pickDate(raw: Long) {
                            val isoDate = org.sysatra.core.ui.render.MillisToIsoDate(raw)
                            val nextIso = when (pick) {
                                WishlistFootprintDateField.From -> WishlistTimeTextRules.withDatetimeTextDate(state.dayStartIsoUtc, isoDate)
                                WishlistFootprintDateField.To -> WishlistTimeTextRules.withDatetimeTextDate(state.dayEndIsoUtc, isoDate)
                            }

                            when (pick) {
                                WishlistFootprintDateField.From -> model.setDayStartIsoUtcAndAdjustDayEnd(nextIso)
                                WishlistFootprintDateField.To -> model.setDayEndIsoUtc(nextIso)
                            }

                            datePick = null
                        }

                        DatePickerDialog(
                            initialIsoDate = initialDate,
                            title = title,
                            isZh = isZh,
                            timeZoneOffsetMillis = TimeZone.getDefault().getOffset(today),
                            fixedYearRange = null,
                            onSelectedDateMillis = { millis -> pickDate(millis) },
                            onDismiss = { datePick = null },
                            rememberKey = pick,
                        )
                    }

                    val timeField = timePick
                    if (timeField != null) {
                        val timeText = when (timeField) {
                            TimeField.From -> state.timeFromText
                            TimeField.To -> state.timeToText
                        }

                        // If the text has no "T", both substringBefore and substringAfter return
                        // the whole text, so date and time each hold the full string.
                        val date = timeText.substringBefore("T")
                        val time = timeText.substringAfter("T")

                        val parts = time.split(":")
                        // Missing or non-numeric hour or minute parts fall back to 0. For example,
                        // "...T9:5" opens at 9:05, and "...T" opens at 00:00.
                        val hh = parts.getOrNull(0)?.toIntOrNull() ?: 0
                        val mm = parts.getOrNull(1)?.toIntOrNull() ?: 0

                        val title = when (timeField) {
                            TimeField.From -> stringResource(R.string.wishlist_from_footprint_time_title_from)
                            TimeField.To -> stringResource(R.string.wishlist_from_footprint_time_title_to)
                        }

                        TimePickerDialog(
                            initialHour = hh,
                            initialMinute = mm,
                            title = title,
                            isZh = isZh,
                            onDismiss = { timePick = null },
                            onSelectedHourMinute = { selectedHour, selectedMinute ->
                                val nextTimeText = "$date" + "T" + "%02d:%02d".format(Locale.ROOT, selectedHour, selectedMinute)

                                when (timeField) {
                                    TimeField.From -> model.setTimeFromText(nextTimeText)
                                    TimeField.To -> model.setTimeToText(nextTimeText)
                                }

                                timePick = null
                            },
                            rememberKey = timeField,
                        )
                    }
                }

                // Display name and region
                WishlistFootprintCard {
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_display_name_label),
                        style = SysaTraTypography.titleMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_display_name_subtitle),
                        style = SysaTraTypography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.wishlist_from_footprint_display_name_use_profile),
                            style = SysaTraTypography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(8.dp))
                        Switch(
                            checked = state.useProfileDisplayName,
                            onCheckedChange = { model.setUseProfileDisplayName(it) },
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Editing is disabled while the profile name is in use. The placeholder shows
                    // the profile name when there is one, or the generic text otherwise.
                    OutlinedTextField(
                        value = state.displayNameDraft,
                        onValueChange = { model.setDisplayName(it) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        enabled = !state.useProfileDisplayName,
                        placeholder = { Text(profileDisplayName ?: stringResource(R.string.wishlist_from_footprint_display_name_placeholder)) },
                        trailingIcon = {
                            IconButton(onClick = { model.clearDisplayName() }) {
                                Icon(
                                    imageVector = Icons.Outlined.Close,
                                    contentDescription = stringResource(R.string.wishlist_from_footprint_hint),
                                )
                            }
                        },
                    )

                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_region_title),
                        style = SysaTraTypography.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.wishlist_from_footprint_region_subtitle),
                        style = SysaTraTypography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    WishlistFootprintRegionInput(
                        state = state,
                        model = model,
                        modifier = Modifier
                            .fillMaxWidth()
                            .onGloballyPositioned { captureCoordinates = it },
                    )
                }
            }

            // The bar appears only when something is selected, matching the Clear action in the
            // top bar.
            if (state.selected.isNotEmpty()) {
                WishlistFootprintBar(
                    state = state,
                    model = model,
                    profileDisplayName = profileDisplayName,
                )
            }
    }
}

/**
 * One labelled row with separate date and time buttons. When disabled, both buttons and the label
 * use the muted variant colors.
 */
@Composable
private fun WishlistFootprintTimeRow(
    label: String,
    isoDate: String,
    isoTime: String,
    enabled: Boolean,
    onOpenDate: () -> Unit,
    onOpenTime: () -> Unit,
) {
    // Half alpha marks the label as inactive, alongside the buttons' disabled colors.
    val baseColor = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
    val buttonContainerColor = if (enabled) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val buttonContentColor = if (enabled) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // Label, date and time are announced together, so a screen reader gives the whole
                // row in one phrase.
                contentDescription = "$label $isoDate $isoTime"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = "$label:", color = baseColor)
        Button(
            onClick = onOpenDate,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = buttonContainerColor,
                contentColor = buttonContentColor,
                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            ),
        ) {
            Text(text = isoDate)
        }
        Button(
            onClick = onOpenTime,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = buttonContainerColor,
                contentColor = buttonContentColor,
                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            ),
        ) {
            Text(text = isoTime)
        }
    }
}

/**
 * Zero or one selected name shows the bare label. Two or more append the count, for example "Label
 * (3)".
 */
@Composable
private fun estimateExecutorLabel(selected: List<String>): String {
    val count = selected.size
    return if (count <= 1) {
        stringResource(R.string.wishlist_from_footprint_task_executor_label)
    } else {
        "${stringResource(R.string.wishlist_from_footprint_task_executor_label)} ($count)"
    }
}

/** Which end of the date range the picker edits. */
private enum class WishlistFootprintDateField { From, To }

/** Which end of the time-of-day range the picker edits. */
private enum class TimeField { From, To }
