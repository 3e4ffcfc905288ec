/*
 * Shows a modal bottom sheet that edits auto-collect settings: an on/off switch, a date window, a
 * person filter with a co-occurrence threshold, and four plain toggles. All edits live in one
 * immutable form `State` held in Compose state, and each control replaces it through `copy`.
 * `persist` checks the form with `canSave`, turns it into settings with `makeSettings` and passes
 * them to `onSave`. In locked mode the sheet treats the form as enabled, hides the on/off switch
 * and Done button, and shows a bottom confirm button instead. `togglePerson` keeps the threshold
 * in step with the selection size, and `SettingSwitchRow` is the shared layout for every switch.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.shared.EventAlbumAutoCollectSettings
import java.util.Date

/**
 * Nothing is saved until `persist` runs. Dismissing through Cancel or the sheet's dismiss request
 * calls only `onDismiss` and drops the edits. `onEnabledChange` can veto the main switch by
 * returning false.
 */
@Composable
fun EventAlbumAutoCollectSettingsSheet(
    initial: EventAlbumAutoCollectSettings,
    locked: Boolean,
    pendingEnable: Boolean,
    onEnabledChange: (Boolean) -> Boolean,
    skipMeAvailable: Boolean,
    persons: List<PersonShareNamedPerson> = emptyList(),
    onDismiss: () -> Unit,
    onSave: (EventAlbumAutoCollectSettings) -> Unit,
) {
    // Keyed on `initial`, so passing a different settings object rebuilds the form from it and
    // discards local edits. Otherwise the form survives recomposition.
    var form by remember(initial) { mutableStateOf(EventAlbumAutoCollectSettingsForm.initial(initial)) }
    // Computed once for the sheet's lifetime. It serves as the displayed window when the form has
    // no bounds, and it seeds both bounds when date collection is switched on.
    val fallbackBounds = remember { EventAlbumAutoCollectSettingsForm.fallbackWindowEpochMs() }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // In locked mode saving always enables the rule, so validity is judged as if enabled and the
    // current `isEnabled` value does not matter.
    val canSave = EventAlbumAutoCollectSettingsForm.canSave(if (locked) form.copy(isEnabled = true) else form)
    // The warning depends on whether the rules could be saved once enabled, not on the toggle
    // itself. It appears only when the rule is, or will be, enabled and the chosen rules still
    // fail `canSave`.
    val showChooseRule = (locked || form.isEnabled) && !EventAlbumAutoCollectSettingsForm.canSave(form.copy(isEnabled = true))

    // Does nothing while `canSave` is false. In locked mode `isEnabled` is forced to true.
    // `skipOnlyMe` is saved as false whenever `skipMeAvailable` is false, even if the form holds
    // true.
    fun persist() {
        if (!canSave) return
        onSave(
            EventAlbumAutoCollectSettingsForm.makeSettings(
                form.copy(
                    isEnabled = locked || form.isEnabled,
                    skipOnlyMe = form.skipOnlyMe && skipMeAvailable,
                ),
            ),
        )
    }

    // The pickers always get a date. When a bound is null they show the fallback, while the form
    // keeps null until a pick or the date switch writes a value.
    val startDate = Date(form.windowStartEpochMs ?: fallbackBounds.first)
    val endDate = Date(form.windowEndEpochMs ?: fallbackBounds.second)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // `weight(1f, fill = false)` lets the scrolling settings shrink below their natural
            // height, so the locked confirm button below stays on screen. The column still takes
            // no more height than its content needs.
            Column(
                modifier =
                    Modifier
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(com.sysatra.feature.common.R.string.common_cancel))
                    }
                    Text(
                        text = stringResource(EventAlbumCopy.settingsTitleRes()),
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    if (!locked) {
                        TextButton(onClick = { persist() }, enabled = canSave) {
                            Text(stringResource(R.string.albums_done))
                        }
                    } else {
                        // Takes the Done button's place so the header row keeps three items.
                        // Horizontal padding of 24dp gives a placeholder 48dp wide.
                        Spacer(Modifier.padding(horizontal = 24.dp))
                    }
                }

                if (locked) {
                    Text(text = stringResource(R.string.album_auto_collect_not_enabled))
                } else {
                    // The switch is enabled only when it is already on or `pendingEnable` is true.
                    // Turning it off is therefore always possible, and turning it on needs
                    // `pendingEnable`.
                    SettingSwitchRow(
                        title = stringResource(EventAlbumCopy.settingsTitleRes()),
                        subtitle =
                            stringResource(
                                if (form.isEnabled) {
                                    EventAlbumCopy.enableSubtitleRes()
                                } else {
                                    R.string.album_auto_collect_paused
                                },
                            ),
                        checked = form.isEnabled,
                        onCheckedChange = { enabled ->
                            if (onEnabledChange(enabled)) {
                                // Runs only when `onEnabledChange` accepts the change. On
                                // rejection the switch stays in its old position.
                                form = form.copy(isEnabled = enabled)
                            }
                        },
                        enabled = form.isEnabled || pendingEnable,
                    )
                    // Explains why the switch is greyed out. This is exactly the case where it is
                    // off and cannot be turned on.
                    if (!form.isEnabled && !pendingEnable) {
                        Text(
                            text = stringResource(R.string.album_auto_collect_save_rule_first),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                HorizontalDivider()
                Text(
                    text = stringResource(EventAlbumCopy.dimensionTitleRes()),
                    color = SysaTraColors.textSecondary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )

                // Turning dates on while either bound is null sets both bounds to the fallback
                // window, so both bounds are filled from then on. Turning dates off leaves the
                // stored bounds in the form.
                SettingSwitchRow(
                    title = stringResource(EventAlbumCopy.dimensionDateTitleRes()),
                    subtitle = stringResource(EventAlbumCopy.dimensionDateSubtitleRes()),
                    checked = form.collectByDate,
                    onCheckedChange = { enabled ->
                        form =
                            if (enabled && (form.windowStartEpochMs == null || form.windowEndEpochMs == null)) {
                                form.copy(
                                    collectByDate = true,
                                    windowStartEpochMs = fallbackBounds.first,
                                    windowEndEpochMs = fallbackBounds.second,
                                )
                            } else {
                                form.copy(collectByDate = enabled)
                            }
                    },
                )

                if (form.collectByDate) {
                    // The window is kept ordered as start ≤ end. For example, with the end at
                    // 10:00, picking a start of 12:00 moves the end to 12:00 too. Both bounds are
                    // written, so a fallback end that is only displayed becomes stored.
                    EventAlbumWindowDateTimePicker(
                        label = stringResource(EventAlbumCopy.datesStartRes()),
                        value = startDate,
                        onValueChange = { picked ->
                            val clampedEnd = if (endDate.before(picked)) picked else endDate
                            form = form.copy(
                                windowStartEpochMs = picked.time,
                                windowEndEpochMs = clampedEnd.time,
                            )
                        },
                    )
                    // An end earlier than the displayed start is replaced by the start, so the
                    // window can end at its start but never before it. Only the end bound is
                    // written.
                    EventAlbumWindowDateTimePicker(
                        label = stringResource(EventAlbumCopy.datesEndRes()),
                        value = endDate,
                        onValueChange = { picked ->
                            val clampedEnd = if (picked.before(startDate)) startDate else picked
                            form = form.copy(windowEndEpochMs = clampedEnd.time)
                        },
                    )
                }

                SettingSwitchRow(
                    title = stringResource(EventAlbumCopy.dimensionPersonTitleRes()),
                    subtitle = stringResource(EventAlbumCopy.dimensionPersonSubtitleRes()),
                    checked = form.collectByPerson,
                    onCheckedChange = { enabled ->
                        form = form.copy(collectByPerson = enabled)
                    },
                )

                if (form.collectByPerson) {
                    // With no persons to pick, only the empty-state text appears. The selection
                    // grid, threshold picker and activity switch are all hidden.
                    if (persons.isEmpty()) {
                        Text(
                            text = stringResource(EventAlbumCopy.dimensionPersonEmptyRes()),
                            color = SysaTraColors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Lays persons out in rows of up to three. For example, 7 persons give
                            // rows of 3, 3 and 1.
                            persons.chunked(3).forEach { row ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    row.forEach { person ->
                                        val selected = form.personNames.contains(person.displayName)
                                        PersonSharePickerCell(
                                            person = person,
                                            selected = selected,
                                            onClick = { form = togglePerson(form, person.displayName) },
                                            modifier = Modifier.weight(1f),
                                        )
                                    }
                                    // Pads a short last row with weighted spacers so every cell
                                    // keeps one third of the width. A row of 1 gets 2 spacers.
                                    repeat(3 - row.size) {
                                        Spacer(modifier = Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                        // A co-occurrence threshold only means something with two or more selected
                        // names. `togglePerson` resets it whenever the selection drops to one or
                        // fewer names.
                        if (form.personNames.size > 1) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    text = stringResource(EventAlbumCopy.dimensionCooccurrenceTitleRes()),
                                    color = SysaTraColors.textSecondary,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                                val options = PersonShareAlbumCreateForm.ALLOWED_COOCCURRENCE_THRESHOLDS
                                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                                    // `itemShape(index, options.size)` gives the segments at each
                                    // end their outer shape. Each threshold value in the options
                                    // list becomes its own segment.
                                    options.forEachIndexed { index, threshold ->
                                        SegmentedButton(
                                            selected = form.personMinimumCooccurrence == threshold,
                                            onClick = {
                                                form = form.copy(personMinimumCooccurrence = threshold)
                                            },
                                            shape = SegmentedButtonDefaults.itemShape(index, options.size),
                                        ) {
                                            Text(PersonShareCopy.cooccurrenceOption(threshold))
                                        }
                                    }
                                }
                            }
                        }
                        // Shown whenever persons exist and the person filter is on, whatever the
                        // number of selected names.
                        SettingSwitchRow(
                            title = stringResource(EventAlbumCopy.activityTitleRes()),
                            subtitle = stringResource(EventAlbumCopy.activitySubtitleRes()),
                            checked = form.includePersonActivityPhotos,
                            onCheckedChange = { enabled ->
                                form = form.copy(includePersonActivityPhotos = enabled)
                            },
                        )
                    }
                }

                // The same `showChooseRule` condition as above. It is shown under the rule
                // controls so the warning sits next to them.
                if (showChooseRule) {
                    Text(
                        text = stringResource(R.string.album_auto_collect_choose_rule),
                        color = SysaTraColors.warning,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                HorizontalDivider()

                SettingSwitchRow(
                    title = stringResource(EventAlbumCopy.wifiOnlyTitleRes()),
                    subtitle = stringResource(EventAlbumCopy.wifiOnlySubtitleRes()),
                    checked = form.wifiOnly,
                    onCheckedChange = { enabled -> form = form.copy(wifiOnly = enabled) },
                )
                // When skip-me is unavailable the switch is disabled and shows off even if the
                // form holds true. `persist` masks the stored value the same way.
                SettingSwitchRow(
                    title = stringResource(EventAlbumCopy.skipMeTitleRes()),
                    subtitle = stringResource(EventAlbumCopy.skipMeHintRes(skipMeAvailable)),
                    checked = form.skipOnlyMe && skipMeAvailable,
                    onCheckedChange = { enabled -> form = form.copy(skipOnlyMe = enabled) },
                    enabled = skipMeAvailable,
                )
                SettingSwitchRow(
                    title = stringResource(EventAlbumCopy.screenshotsTitleRes()),
                    subtitle = stringResource(EventAlbumCopy.screenshotsSubtitleRes()),
                    checked = form.includeScreenshots,
                    onCheckedChange = { enabled -> form = form.copy(includeScreenshots = enabled) },
                )
                SettingSwitchRow(
                    title = stringResource(EventAlbumCopy.previewTitleRes()),
                    subtitle = stringResource(EventAlbumCopy.previewSubtitleRes()),
                    checked = form.previewBeforeCollect,
                    onCheckedChange = { enabled -> form = form.copy(previewBeforeCollect = enabled) },
                )
            }

            // The only save control in locked mode. It sits outside the scrolling column so it
            // stays visible whatever the scroll position.
            if (locked) {
                Button(
                    onClick = { persist() },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                    enabled = canSave,
                ) {
                    Text(stringResource(EventAlbumCopy.confirmCreateRes()))
                }
            }
        }
    }
}

/**
 * Removes `name` if present and otherwise appends it, so the order of names follows the order they
 * were picked. If one or zero names remain, the threshold is reset to `defaultMinimumCooccurrence`
 * for that size. With two or more, the current threshold is kept; for example, going from 3 names
 * to 2 keeps it, but going from 2 to 1 resets it.
 */
private fun togglePerson(
    form: EventAlbumAutoCollectSettingsForm.State,
    name: String,
): EventAlbumAutoCollectSettingsForm.State {
    val current = form.personNames.toMutableList()
    if (current.contains(name)) {
        current.remove(name)
    } else {
        current.add(name)
    }
    return form.copy(
        personNames = current,
        personMinimumCooccurrence =
            if (current.size <= 1) {
                PersonShareAlbumCreateForm.defaultMinimumCooccurrence(current.size)
            } else {
                form.personMinimumCooccurrence
            },
    )
}

/**
 * Only the `Switch` reacts to taps; the title and subtitle are plain text. `enabled` is passed
 * only to the switch, so a disabled row still shows its text at normal emphasis.
 */
@Composable
private fun SettingSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column takes all width the switch leaves. Its end padding keeps long
        // subtitles from touching the switch.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
        ) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = subtitle,
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}
