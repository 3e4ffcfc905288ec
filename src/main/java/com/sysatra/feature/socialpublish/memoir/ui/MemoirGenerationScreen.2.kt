package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationPhase
import com.sysatra.feature.socialpublish.ui.LongformGenerationProgressOverlay

// Screen body: a loading spinner, the saved result or the form, with the
// progress overlay drawn on top while generation is running.
@Composable
internal fun MemoirGenerationScreenContent(
    padding: PaddingValues,
    state: State<MemoirGenerationUiState>,
    model: MemoirGenerationViewModel,
    onBack: () -> Unit,
    onOpenRecord: (String) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().padding(padding)) {
        when {
            // Loading is checked first, so it hides both the result and the form whatever the
            // phase is.
            state.value.isLoading -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.dp,
                            color = SysaTraColors.primary,
                        )
                        Text(
                            text = stringResource(R.string.memoir_generation_loading),
                            color = SysaTraColors.textSecondary,
                            fontSize = MemoirGenerationLayout.captionFontSize,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                }
            }

            // The result list needs both the Result phase and a saved preview; a Result phase
            // without a preview falls through to the form.
            state.value.phase == MemoirGenerationPhase.Result && state.value.savedPreview != null ->
                MemoirGenerationResultList(
                    preview = state.value.savedPreview!!,
                    onOpen = { onOpenRecord(state.value.savedPreview!!.recordId) },
                    onBack = onBack,
                )

            else -> MemoirGenerationForm(state = state.value, model = model, modifier = Modifier.fillMaxSize())
        }

        // Placed after the when block so that, inside the Box, the overlay is drawn above
        // whichever branch is showing.
        if (state.value.phase == MemoirGenerationPhase.Running) {
            // A null progress shows as 0.12, and every value is clamped to 0.04..0.98, so the bar
            // is never empty or full while running: 1.0 draws as 0.98 and 0.0 as 0.04.
            LongformGenerationProgressOverlay(
                title = progressTitle(state.value.progressTitle),
                detail = progressDetail(state.value),
                progress = (state.value.progress ?: 0.12).toFloat().coerceIn(0.04f, 0.98f),
                indeterminate = false,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
