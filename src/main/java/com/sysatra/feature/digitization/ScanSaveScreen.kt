/*
 * Renders the last step of scanning: a scrollable preview and a save-destination notice above a
 * bottom bar with two buttons, plus an alert when saving fails. ScanSaveScreen reads saving and
 * error state from ScanSaveViewModel and gets the preview bitmap from the artifact. It passes the
 * labels, enabled flags and callbacks down to three stateless composables. The primary button
 * hands the artifact and onDone to model.save, and the secondary button leaves through
 * onContinueRestore. While isSaving is true, both buttons are disabled and the primary label
 * changes. A non-null error opens a dialog that calls clearError when it is dismissed or
 * confirmed.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanSaveScreen(
    artifact: ScanArtifact,
    onNavigateBack: () -> Unit,
    onContinueRestore: () -> Unit,
    onDone: () -> Unit,
    model: ScanSaveViewModel = hiltViewModel()
) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state. Each new value recomposes the whole screen.
    val isSaving by model.isSaving.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    // The bitmap is not remembered, so masterBitmap runs again on every recomposition, including
    // each isSaving change.
    val bitmap = artifact.masterBitmap()

    Scaffold(
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(R.string.scan_save_title),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 16.sp
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, stringResource(R.string.a11y_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background)
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // weight(1f) gives this column all the height the action bar leaves free. The bar
            // stays pinned at the bottom and only the preview and notice scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The subtitle depends on the frame count: a count of 3 formats
                // digit_save_deglare_n with 3, while a count of 1 or 0 falls to the straightened
                // text.
                SavePreviewCard(
                    bitmap = bitmap,
                    subtitle = if (artifact.sourceFrameCount > 1) {
                        stringResource(R.string.digit_save_deglare_n, artifact.sourceFrameCount)
                    } else {
                        stringResource(R.string.digit_save_straightened)
                    }
                )
                // The destination notice is static and takes no state from the artifact or the
                // model.
                SystemAlbumSaveNotice()
            }

            // Both buttons follow the same !isSaving flag. While a save runs, the user can neither
            // start another save nor leave for restore.
            ScanSaveActionBar(
                primaryLabel = if (isSaving) {
                    stringResource(R.string.digit_save_saving_state)
                } else {
                    stringResource(R.string.digit_save_done_scan_final)
                },
                secondaryLabel = stringResource(R.string.digit_save_continue_ai),
                primaryEnabled = !isSaving,
                secondaryEnabled = !isSaving,
                onPrimary = { model.save(artifact, onDone) },
                onSecondary = onContinueRestore
            )
        }
    }

    // The dialog exists only while error is non-null. Tapping OK and dismissing outside both call
    // clearError, and the dialog closes once the flow emits null.
    error?.let { notice ->
        AlertDialog(
            onDismissRequest = model::clearError,
            confirmButton = {
                TextButton(onClick = model::clearError) {
                    Text(stringResource(R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.first_aid_save_error_title)) },
            text = { Text(digitizationNoticeText(notice)) },
        )
    }
}

/**
 * Draws an optional image with a caption inside a rounded, bordered surface card. The card holds
 * no state, so the caller decides the bitmap and the text.
 */
@Composable
fun SavePreviewCard(bitmap: android.graphics.Bitmap?, subtitle: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SysaTraRadius.md.dp))
            .background(SysaTraColors.surface)
            .border(0.5.dp, SysaTraColors.border, RoundedCornerShape(SysaTraRadius.md.dp))
            .padding(12.dp)
    ) {
        // With a null bitmap the card shows only the subtitle.
        if (bitmap != null) {
            // A null contentDescription means accessibility services skip the image.
            // ContentScale.Fit keeps the aspect ratio within the full card width.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Fit
            )
        }
        Text(
            subtitle,
            modifier = Modifier.padding(top = 8.dp),
            fontSize = 11.sp,
            color = SysaTraColors.textTertiary
        )
    }
}

/**
 * Shows three fixed lines naming where the scan is saved, using the same card styling as
 * SavePreviewCard.
 */
@Composable
fun SystemAlbumSaveNotice() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SysaTraRadius.md.dp))
            .background(SysaTraColors.surface)
            .border(0.5.dp, SysaTraColors.border, RoundedCornerShape(SysaTraRadius.md.dp))
            .padding(12.dp)
    ) {
        Text(
            stringResource(R.string.digit_save_to),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            stringResource(R.string.digit_save_system_album),
            modifier = Modifier.padding(top = 6.dp),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = SysaTraColors.primary
        )
        Text(
            stringResource(R.string.digit_save_local),
            modifier = Modifier.padding(top = 4.dp),
            fontSize = 11.sp,
            color = SysaTraColors.textTertiary
        )
    }
}

/**
 * Stateless bar with two buttons. The caller supplies every label, enabled flag and click handler,
 * so this composable never decides on its own when a button is usable.
 */
@Composable
fun ScanSaveActionBar(
    primaryLabel: String,
    secondaryLabel: String,
    primaryEnabled: Boolean,
    secondaryEnabled: Boolean,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    // The background comes before digitizationBottomSafe and the paddings, so it fills the whole
    // bar, including any space those modifiers add. Top alignment keeps both buttons level.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(SysaTraColors.background)
            .digitizationBottomSafe()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both buttons use weight(1f) and a 44dp height, so they split the width evenly whatever
        // their labels are.
        Button(
            onClick = onPrimary,
            modifier = Modifier
                .weight(1f)
                .height(44.dp),
            enabled = primaryEnabled,
            shape = RoundedCornerShape(SysaTraRadius.md.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = SysaTraColors.primary,
                contentColor = SysaTraColors.surface
            )
        ) {
            // One line with an ellipsis and no soft wrap means a long label, such as the saving
            // text, is cut short instead of making the button taller.
            Text(
                primaryLabel,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
        OutlinedButton(
            onClick = onSecondary,
            modifier = Modifier
                .weight(1f)
                .height(44.dp),
            enabled = secondaryEnabled,
            shape = RoundedCornerShape(SysaTraRadius.md.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = SysaTraColors.primary)
        ) {
            // The secondary label is cut the same way, so both buttons keep the same height.
            Text(
                secondaryLabel,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
    }
}
