/*
 * Lays out the restore workbench over RestoreWorkbenchViewModel. The screen calls load whenever
 * artifact changes and reads uiState, saveNotice and isSaving. Tool, version, compare, warmth and
 * save actions go to the ViewModel, while back, Done and batch selection go to the caller's
 * callbacks. While ui.isRunning holds, the batch strip, warmth switch, tools, version chain and
 * bottom buttons are disabled, which leaves the back arrow, compare controls and cancel usable. A
 * scrolling body sits above a fixed action row, and the error and save-notice dialogs are drawn
 * outside the Scaffold.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

/**
 * AI restoration of one scan: runs the restore tools against the server, keeps each result as a
 * version, compares a version with the one it was made from, and saves the selected version to
 * the system album. [batchArtifacts] lists the other scans of the same batch to switch to.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RestoreWorkbenchScreen(
    artifact: ScanArtifact,
    onNavigateBack: () -> Unit,
    onDone: () -> Unit,
    batchArtifacts: List<ScanArtifact> = emptyList(),
    onSelectArtifact: (ScanArtifact) -> Unit = {},
    viewModel: RestoreWorkbenchViewModel = hiltViewModel(),
) {
    // A new artifact starts a fresh version chain.
    LaunchedEffect(artifact) { viewModel.load(artifact) }
    // All three flows pause below STARTED, as collectAsStateWithLifecycle does by default.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val saveNotice by viewModel.saveNotice.collectAsStateWithLifecycle()
    val isSaving by viewModel.isSaving.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsRestoreWorkbenchScreenKt.workbenchTitleText,
                navigationIcon = {
                    IconButton(
                        onClick = onNavigateBack,
                        content = ComposableSingletonsRestoreWorkbenchScreenKt.backIcon,
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        // Null until load() has run for this artifact.
        val ui = state ?: return@Scaffold
        // weight(1f) gives the scrolling column all height not taken by the action row, so the
        // buttons stay fixed at the bottom.
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The strip appears only for batch scans. Picking a thumbnail calls
                // onSelectArtifact, and when the caller passes the new artifact back, the
                // LaunchedEffect above reruns load.
                if (batchArtifacts.isNotEmpty()) {
                    Text(stringResource(R.string.digit_workbench_batch_hint), color = SysaTraColors.textSecondary, fontSize = 11.sp)
                    // Disabled mid-run so the artifact can't change under a running tool's screen.
                    BatchStrip(
                        artifacts = batchArtifacts,
                        current = artifact,
                        enabled = !ui.isRunning,
                        onSelect = onSelectArtifact,
                    )
                }
                // Draws nothing when the state has no current version.
                VersionPreview(ui)
                // Compare controls show only when canCompare is set, and they stay usable while a
                // tool runs.
                if (ui.canCompare) {
                    CompareRow(
                        showCompare = ui.showCompare,
                        compareRatio = ui.compareRatio,
                        onToggle = viewModel::toggleCompare,
                        onRatio = viewModel::setCompareRatio,
                    )
                }
                // A status line appears only when a status exists; restoreStatusText maps it to
                // text.
                ui.status?.let { status ->
                    Text(restoreStatusText(status), color = SysaTraColors.textSecondary, fontSize = 12.sp)
                }
                // The progress bar and cancel appear only while a run is in flight.
                if (ui.isRunning) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = SysaTraColors.primary)
                    OutlinedButton(
                        onClick = viewModel::cancelRunning,
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsRestoreWorkbenchScreenKt.cancelTaskButtonText,
                    )
                }
                Text(stringResource(R.string.digit_workbench_tools), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.digit_workbench_keep_warm_color),
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                    )
                    // Locked while a tool runs, like every other tool input.
                    Switch(
                        checked = ui.preserveWarmth,
                        onCheckedChange = viewModel::togglePreserveWarmth,
                        enabled = !ui.isRunning,
                    )
                }
                // Tools are listed in RestoreTool.workbenchOrder, and each row calls runTool with
                // its own tool.
                RestoreTool.workbenchOrder.forEach { tool ->
                    ToolRow(tool = tool, enabled = !ui.isRunning, onClick = { viewModel.runTool(tool) })
                }
                Text(stringResource(R.string.digit_workbench_version_chain), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Tapping a chip selects that version by index.
                VersionChain(ui = ui, onSelect = viewModel::selectVersion)
            }
            // The background comes before the other modifiers, so it also fills the area they add.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SysaTraColors.background)
                    .digitizationBottomSafe()
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Enabled only with two or more versions, for example the scan plus one tool
                // result; with the scan alone it stays off.
                OutlinedButton(
                    onClick = viewModel::undoLastVersion,
                    modifier = Modifier.weight(1f).height(44.dp),
                    enabled = !ui.isRunning && ui.versions.size > 1,
                    shape = RoundedCornerShape(SysaTraRadius.md.dp),
                    content = ComposableSingletonsRestoreWorkbenchScreenKt.undoVersionButtonText,
                )
                // Locked while saving as well as while running, and its label switches to the
                // saving text meanwhile; maxLines = 1 keeps the label on one line within a third
                // of the row.
                OutlinedButton(
                    onClick = viewModel::saveCurrentVersion,
                    modifier = Modifier.weight(1f).height(44.dp),
                    enabled = !ui.isRunning && !isSaving,
                    shape = RoundedCornerShape(SysaTraRadius.md.dp),
                ) {
                    Text(
                        stringResource(
                            if (isSaving) R.string.digit_workbench_saving_state else R.string.digit_workbench_save_current_version,
                        ),
                        fontSize = 14.sp,
                        maxLines = 1,
                    )
                }
                // Done calls onDone directly; saving happens only through the separate save
                // button.
                Button(
                    onClick = onDone,
                    modifier = Modifier.weight(1f).height(44.dp),
                    enabled = !ui.isRunning,
                    shape = RoundedCornerShape(SysaTraRadius.md.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SysaTraColors.primary,
                        contentColor = SysaTraColors.surface,
                    ),
                    content = ComposableSingletonsRestoreWorkbenchScreenKt.doneRestoreButtonText,
                )
            }
        }
    }

    // Read from state outside the Scaffold, so the dialog overlays the whole screen, and both
    // dismissing and the button call clearError. CreditsInsufficient gets its own title, and every
    // other error goes through restoreErrorText.
    state?.error?.let { error ->
        AlertDialog(
            onDismissRequest = viewModel::clearError,
            confirmButton = {
                TextButton(
                    onClick = viewModel::clearError,
                    content = ComposableSingletonsRestoreWorkbenchScreenKt.gotItButtonText,
                )
            },
            title = {
                if (error == RestoreError.CreditsInsufficient) {
                    ComposableSingletonsRestoreWorkbenchScreenKt.creditsErrorText()
                } else {
                    Text(restoreErrorText(error))
                }
            },
            text = ComposableSingletonsRestoreWorkbenchScreenKt.tipAlertText,
        )
    }

    // The save result stays up as a dialog until clearSaveMessage is called.
    saveNotice?.let { notice ->
        AlertDialog(
            onDismissRequest = viewModel::clearSaveMessage,
            confirmButton = {
                TextButton(
                    onClick = viewModel::clearSaveMessage,
                    content = ComposableSingletonsRestoreWorkbenchScreenKt.gotItButtonText,
                )
            },
            text = { Text(digitizationNoticeText(notice)) },
        )
    }
}

/**
 * Batch thumbnails in a horizontal scroll. The current one is matched by id, drawn with a thicker
 * primary border and not clickable, so tapping it never triggers a reselect.
 */
@Composable
private fun BatchStrip(
    artifacts: List<ScanArtifact>,
    current: ScanArtifact,
    enabled: Boolean,
    onSelect: (ScanArtifact) -> Unit,
) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        artifacts.forEach { item ->
            val selected = item.id == current.id
            // Crop fills the 56 by 68 dp box, so images of another aspect ratio have their edges
            // cut off.
            Image(
                bitmap = item.masterBitmap().asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(width = 56.dp, height = 68.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(
                        width = if (selected) 2.5.dp else 1.dp,
                        color = if (selected) SysaTraColors.primary else SysaTraColors.border,
                        shape = RoundedCornerShape(8.dp),
                    )
                    .clickable(enabled = enabled && !selected) { onSelect(item) },
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * The selected version; with compare on, its base shows to the right of the divider.
 */
@Composable
private fun VersionPreview(ui: RestoreWorkbenchUiState) {
    // Nothing is drawn without a current version; without a base, compare falls back to the plain
    // image.
    val version = ui.currentVersion ?: return
    val base = version.baseImage
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SysaTraRadius.md.dp))
            .background(SysaTraColors.surface),
    ) {
        // Both images fill the width in the same Box, with the version drawn over the base and
        // clipped to its left part. Example: a compareRatio of 0.3 on a 1000 px wide box shows the
        // version from x 0 to 300 and the base from 300 to 1000.
        if (ui.showCompare && base != null) {
            PreviewImage(base)
            PreviewImage(
                version.image,
                Modifier.drawWithContent {
                    clipRect(right = size.width * ui.compareRatio) { this@drawWithContent.drawContent() }
                },
            )
        } else {
            PreviewImage(version.image)
        }
    }
}

@Composable
private fun PreviewImage(bitmap: Bitmap, modifier: Modifier = Modifier) {
    // Scaled to the full width, with the height following the bitmap's aspect ratio.
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = null,
        modifier = modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth,
    )
}

@Composable
private fun CompareRow(
    showCompare: Boolean,
    compareRatio: Float,
    onToggle: () -> Unit,
    onRatio: (Float) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.digit_workbench_compare_title), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(
                stringResource(
                    if (showCompare) R.string.digit_workbench_compare_subtitle_on else R.string.digit_workbench_compare_subtitle_off,
                ),
                color = SysaTraColors.textTertiary,
                fontSize = 11.sp,
            )
        }
        // The Switch ignores the value it reports and just calls onToggle, so the checked state
        // always comes from the ViewModel.
        Switch(checked = showCompare, onCheckedChange = { onToggle() })
    }
    if (showCompare) {
        // The default 0 to 1 range matches the width fraction VersionPreview clips to.
        Slider(value = compareRatio, onValueChange = onRatio)
    }
}

/**
 * One tappable row per tool, and the recommended and enhanced badges can both show at once.
 */
@Composable
private fun ToolRow(tool: RestoreTool, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SysaTraRadius.md.dp))
            .background(SysaTraColors.surface)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon turns to the tertiary colour while the row is disabled.
        Icon(tool.icon, contentDescription = null, tint = if (enabled) SysaTraColors.primary else SysaTraColors.textTertiary)
        Column(modifier = Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(tool.titleRes()), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                if (tool.recommended) {
                    Text(stringResource(R.string.digit_workbench_recommended), color = SysaTraColors.success, fontSize = 11.sp)
                }
                if (tool.enhanced) {
                    Text(stringResource(DigitizationStrings.workbenchEnhancedBadgeRes()), color = SysaTraColors.primary, fontSize = 11.sp)
                }
            }
            Text(stringResource(tool.subtitleRes()), color = SysaTraColors.textSecondary, fontSize = 11.sp)
        }
    }
}

/**
 * Chips in version order, with the one at currentIndex highlighted. Taps pass the index rather
 * than the version, and all chips are locked while a tool runs.
 */
@Composable
private fun VersionChain(ui: RestoreWorkbenchUiState, onSelect: (Int) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ui.versions.forEachIndexed { index, version ->
            val selected = index == ui.currentIndex
            // Version 0 is the scan itself; the others are named after the tool that made them.
            val label = version.tool?.let { stringResource(it.titleRes()) }
                ?: stringResource(R.string.digit_workbench_scan_final)
            // A 999 dp corner radius is larger than any chip, so the ends are fully round.
            Text(
                text = label,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (selected) SysaTraColors.primarySubtle else SysaTraColors.surface)
                    .border(1.dp, if (selected) SysaTraColors.primary else SysaTraColors.border, RoundedCornerShape(999.dp))
                    .clickable(enabled = !ui.isRunning) { onSelect(index) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (selected) SysaTraColors.primary else SysaTraColors.textPrimary,
                fontSize = 12.sp,
            )
        }
    }
}
