/*
 * Shows a batch of scanned artifacts as a strip of tappable thumbnails and offers two actions. The
 * primary action passes the whole list to the view model's saveAll, with onDone as the callback.
 * The secondary action passes the currently selected artifact to onContinueRestore. The
 * save-in-progress flag and the error come from the view model's flows, collected in a
 * lifecycle-aware way, and both actions stay disabled while a save runs. A non-null error opens a
 * dialog, and dismissing it or pressing OK both call clearError.
 */
package com.sysatra.feature.digitization

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanBatchSaveScreen(
    artifacts: List<ScanArtifact>,
    onNavigateBack: () -> Unit,
    onContinueRestore: (ScanArtifact) -> Unit,
    onDone: () -> Unit,
    model: ScanSaveViewModel = hiltViewModel(),
) {
    // The selection is held with plain remember, so it starts at the first artifact and is not
    // tied to the list's contents.
    var selectedIndex by remember { mutableIntStateOf(0) }
    val isSaving by model.isSaving.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    // getOrNull gives null instead of throwing when the list is empty or the index is past its
    // end. For example, an empty list at index 0 yields null, and the secondary action is then
    // disabled.
    val selected = artifacts.getOrNull(selectedIndex)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.digit_save), color = SysaTraColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Text("←", color = SysaTraColors.textSecondary) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // weight(1f) gives the scrolling content whatever height is left, which keeps the
            // action bar pinned beneath it.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = stringResource(R.string.digit_batch_count, artifacts.size),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The pick and billing hints appear only for two or more artifacts, since a single
                // scan leaves nothing to choose.
                if (artifacts.size > 1) {
                    Text(stringResource(R.string.digit_batch_pick_hint), color = SysaTraColors.textSecondary, fontSize = 11.sp)
                    Text(stringResource(R.string.digit_batch_billing_hint), color = SysaTraColors.textTertiary, fontSize = 11.sp)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // masterBitmap is called for each tile whenever this row recomposes. The
                    // selected tile gets a 2.5dp border in the primary colour, and the others get
                    // a 1dp border. Tapping a tile stores its index, which also changes the
                    // secondary label.
                    artifacts.forEachIndexed { index, artifact ->
                        val bitmap = artifact.masterBitmap()
                        val isSelected = index == selectedIndex
                        Column(
                            modifier = Modifier
                                .size(width = 72.dp, height = 88.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .border(
                                    width = if (isSelected) 2.5.dp else 1.dp,
                                    color = if (isSelected) SysaTraColors.primary else SysaTraColors.border,
                                    shape = RoundedCornerShape(8.dp),
                                )
                                .clickable { selectedIndex = index },
                        ) {
                            // When masterBitmap returns null, the tile shows only its border but
                            // can still be selected.
                            if (bitmap != null) {
                                Image(
                                    bitmap = bitmap.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }
                    }
                }
                SystemAlbumSaveNotice()
            }
            // While isSaving is true the primary label shows the saving text, and otherwise it
            // carries the artifact count. With several artifacts the secondary label names the
            // selection one-based, so index 2 shows 3. With a single artifact it uses the
            // continue-with-AI text instead.
            ScanSaveActionBar(
                primaryLabel = if (isSaving) {
                    stringResource(R.string.digit_batch_saving)
                } else {
                    stringResource(R.string.digit_batch_save, artifacts.size)
                },
                secondaryLabel = if (artifacts.size > 1) {
                    stringResource(R.string.digit_batch_restore_selected, selectedIndex + 1)
                } else {
                    stringResource(R.string.digit_save_continue_ai)
                },
                primaryEnabled = !isSaving,
                secondaryEnabled = !isSaving && selected != null,
                onPrimary = { model.saveAll(artifacts, onDone) },
                onSecondary = {
                    selected?.let { onContinueRestore(it) }
                },
            )
        }
    }

    // The dialog sits outside the Scaffold and shows whenever error is non-null.
    // digitizationNoticeText turns the notice into its message.
    error?.let { notice ->
        AlertDialog(
            onDismissRequest = model::clearError,
            confirmButton = {
                TextButton(onClick = model::clearError) { Text("OK", color = SysaTraColors.primary) }
            },
            title = { Text(stringResource(R.string.digit_error_title), color = SysaTraColors.textPrimary) },
            text = { Text(digitizationNoticeText(notice)) },
        )
    }
}
