package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.MemoirBillingRowPresentation
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationSpec
import com.sysatra.feature.socialpublish.memoir.domain.MemoirStyleAuthor
import com.sysatra.feature.socialpublish.memoir.domain.MemoirStyleWork

@Composable
private fun lengthPresetSection(state: MemoirGenerationUiState, model: MemoirGenerationViewModel) {
    Text(
        stringResource(R.string.longform_section_length),
        color = SysaTraColors.textSecondary,
        fontSize = MemoirGenerationLayout.captionFontSize,
    )
    // Each label is built from LENGTH_PRESETS in order, so lengthPresetIndex is a position in that
    // list rather than a length value.
    MemoirSegmentedControl(
        labels =
            MemoirGenerationSpec.LENGTH_PRESETS.map { preset ->
                stringResource(R.string.longform_target_length, preset)
            },
        selectedIndex = state.lengthPresetIndex,
        onSelect = model::selectLengthPreset,
    )
}

/**
 * Both label lists must follow the order of their enum's entries, because a picked index is mapped
 * straight back through entries[index].
 */
@Composable
private fun styleSection(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
    authorLabels: List<String>,
    workLabels: List<String>,
) {
    // A selection missing from the entries falls back to the first one.
    MemoirMenuPickerRow(
        label = stringResource(R.string.memoir_style_voice_label),
        items = authorLabels,
        selectedIndex = MemoirStyleAuthor.entries.indexOf(state.styleAuthor).coerceAtLeast(0),
        onSelect = { index ->
            model.selectAuthor(MemoirStyleAuthor.entries[index])
        },
    )
    MemoirMenuPickerRow(
        label = stringResource(R.string.memoir_style_work_label),
        items = workLabels,
        selectedIndex = MemoirStyleWork.entries.indexOf(state.styleWork).coerceAtLeast(0),
        onSelect = { index ->
            model.selectWork(MemoirStyleWork.entries[index])
        },
    )
    Text(
        stringResource(R.string.memoir_style_hint),
        color = SysaTraColors.textSecondary,
        fontSize = MemoirGenerationLayout.captionFontSize,
    )
}

@Composable
private fun billingRowContent(state: MemoirGenerationUiState) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.rowSpacing),
    ) {
        // No content description: the icon is decorative and the text beside it carries the
        // meaning.
        Icon(
            imageVector =
                if (state.billingRow == MemoirBillingRowPresentation.OfflineNeedsNetwork) {
                    Icons.Outlined.WarningAmber
                } else {
                    Icons.Outlined.AutoAwesome
                },
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SysaTraColors.primary,
        )
        Text(
            billingCopy(state.billingRow, state.photoCap),
            color = SysaTraColors.textSecondary,
            fontSize = MemoirGenerationLayout.captionFontSize,
        )
    }
}

@Composable
private fun runSection(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
) {
    // Generation is only possible once at least one reference is selected.
    SysaTraPrimaryButton(
        onClick = { model.startGeneration() },
        enabled = state.selectedRefs.isNotEmpty(),
        minHeight = 50,
    ) {
        Icon(Icons.Outlined.AutoAwesome, contentDescription = null)
        Text(stringResource(R.string.memoir_style_save_to_calendar))
    }
    // Shown under exactly the condition that disables the button above, so an empty selection
    // always explains why generation can't start.
    if (state.selectedRefs.isEmpty()) {
        Text(
            stringResource(R.string.memoir_generation_run_hint),
            color = SysaTraColors.textSecondary,
            fontSize = MemoirGenerationLayout.captionFontSize,
        )
    }
}
