package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LongformEntryDialog(
    sources: List<String>,
    initialStyle: LongformArticleStyle,
    initialTopic: String,
    initialTargetTextLength: Int,
    maxTargetTextLength: Int,
    initialValues: List<KeyFactValue>,
    onPersist: (LongformArticleStyle, String, Int, List<KeyFactValue>) -> Unit,
    onDismiss: () -> Unit,
    onGenerate: suspend (LongformArticleEntryInput) -> Result<com.sysatra.feature.socialpublish.domain.ArticleGenerationResult>,
    title: String? = null,
    enabled: Boolean = true,
    generateButtonText: String? = null,
) {
    // The factory runs only when no ViewModel exists yet for this owner, so the onGenerate
    // captured here is the first one passed. Later lambdas are not picked up.
    val model: LongformArticleEntryViewModel = viewModel { LongformArticleEntryViewModel(onGenerate) }
    val uiState = model.uiState.collectAsState()
    // The ViewModel outlives this dialog, so the form is reset from the caller's values each time
    // they change. Otherwise a reopened sheet would show the previous session's edits.
    LaunchedEffect(initialStyle, initialTopic, initialTargetTextLength, initialValues) {
        model.resetForOpen(
            initialStyle = initialStyle,
            initialTopic = initialTopic,
            initialTargetTextLength = initialTargetTextLength,
            initialValues = initialValues,
        )
    }
    // Hands the current form back to the caller and closes, unless a generation is still running.
    fun dismissAndPersist() {
        if (uiState.value.isRunning) {
            return
        }
        // The snapshot comes from the model rather than uiState, and onPersist runs before
        // onDismiss so the caller has the values before the sheet is removed.
        val snapshot = model.formSnapshot()
        onPersist(
            snapshot.articleStyle,
            snapshot.topic,
            snapshot.targetTextLength,
            snapshot.supplementaryValues,
        )
        onDismiss()
    }
    val sheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { value ->
                // The sheet cannot be hidden while a generation is running.
                !uiState.value.isRunning || value != SheetValue.Hidden
            },
        )
    ModalBottomSheet(
        onDismissRequest = {
            if (!uiState.value.isRunning) {
                dismissAndPersist()
            }
        },
        sheetState = sheetState,
    ) {
        val configuration = LocalConfiguration.current
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(
                        (configuration.screenHeightDp.dp * 0.92f),
                    ).imePadding(),
        ) {
            LongformArticleEntryRoute(
                sources,
                { dismissAndPersist() },
                initialStyle,
                initialTopic,
                initialTargetTextLength,
                maxTargetTextLength,
                title,
                enabled,
                generateButtonText,
                initialValues,
                model,
            )
        }
    }
}
