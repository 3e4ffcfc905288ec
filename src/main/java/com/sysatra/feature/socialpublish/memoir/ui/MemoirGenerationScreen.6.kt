package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.feature.socialpublish.R

@Composable
fun MemoirGenerationRoute(
    modifier: Modifier = Modifier,
    viewModel: MemoirGenerationViewModel = hiltViewModel(),
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPaywall: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so the view model's state is not
    // gathered while the screen is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The content receives only state and callbacks, never the view model itself.
    MemoirGenerationScreenContent(
        modifier = modifier,
        state = state,
        onBack = onBack,
        onOpenSettings = onOpenSettings,
        onOpenPaywall = onOpenPaywall,
        onQueryChanged = viewModel::updateQuery,
        onTogglePerson = viewModel::togglePerson,
        onSelectAllYears = viewModel::selectAllYears,
        onSelectYear = viewModel::selectYear,
        onTogglePhoto = viewModel::togglePhoto,
        onClearRange = viewModel::clearRange,
        onSelectPage = viewModel::selectPage,
        onToggleSelectCurrentPage = viewModel::toggleSelectCurrentPage,
        onClearSelection = viewModel::clearSelection,
        onClearError = viewModel::clearError,
        onGenerate = viewModel::generate,
    )
}

// Horizontally scrollable year filter; an empty selection stands for all years.
@Composable
private fun YearChips(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This chip is selected exactly when no year is chosen, so it cannot show as selected
        // alongside a year chip.
        MemoirCapsuleChip(
            text = stringResource(R.string.memoir_generation_year_all),
            selected = state.selectedYears.isEmpty(),
            onClick = { model.selectAllYears() },
        )
        // Chips follow the order of availableYears; how selectYear changes the selection is left
        // to the view model.
        state.availableYears.forEach { year ->
            MemoirCapsuleChip(
                text = year.toString(),
                selected = year in state.selectedYears,
                onClick = { model.selectYear(year) },
            )
        }
    }
}
