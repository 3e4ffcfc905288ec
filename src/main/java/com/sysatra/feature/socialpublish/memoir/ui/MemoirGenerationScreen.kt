package com.sysatra.feature.socialpublish.memoir.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationPhase

// Main memoir generation screen: its top bar, its scaffold, its dialogs and the photo picker sheet.
@Composable
fun MemoirGenerationScreen(
    onNavigateBack: () -> Unit,
    onOpenLibraryRecord: (String) -> Unit,
    onFinish: () -> Unit = {},
    model: MemoirGenerationViewModel = hiltViewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so this registers once and calls discardIfAbandoned when the screen leaves
    // composition.
    DisposableEffect(Unit) { onDispose { model.discardIfAbandoned() } }
    // During a run this handler does not intercept system back. In any other phase, back goes
    // through onNavigateBack.
    BackHandler(enabled = state.phase != MemoirGenerationPhase.Running, onBack = onNavigateBack)
    // The action cancels the run while Running and navigates back otherwise, and its label follows
    // the same check. The navigation icon always navigates back.
    Scaffold(topBar = {
        CenterAlignedTopAppBar(title = { }, navigationIcon = { MemoirCircleBackButton(onNavigateBack) }, actions = { TextButton(onClick = { if (state.phase == MemoirGenerationPhase.Running) model.cancelRun() else onNavigateBack() }) { Text(stringResource(if (state.phase == MemoirGenerationPhase.Running) R.string.memoir_common_cancel else R.string.memoir_common_done), color = SysaTraColors.primary, fontWeight = FontWeight.Medium) } }, colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = SysaTraColors.background))
    }, containerColor = SysaTraColors.background, contentWindowInsets = WindowInsets(0, 0, 0, 0)) { padding ->
        screenContent(onOpenLibraryRecord, onFinish, model, padding)
    }
    MemoirGenerationDialogs(state, model)
    if (state.showPhotoPicker) {
        // selectedRefs becomes a set, so duplicate refs count once. photoCap bounds how many can
        // be checked.
        MemoirPhotoPickerSheet(
            checkedKeys = state.selectedRefs.toSet(),
            maxSelectionCount = state.photoCap,
            candidates = state.pickerCandidates,
            onDone = model::applyPickerSelection,
            onDismiss = model::dismissPhotoPicker,
        )
    }
}
