/*
 * Shows a settings screen with one switch for album cloud sync. The switch reads its value from
 * the view model's isEnabled stream and sends changes back through enable or confirmDisable. The
 * screen's only local state is a flag for the confirmation dialog. The switch never sets its own
 * value, so what it shows always comes from the view model. Below the switch, a hint appears only
 * while sync is off, followed by an explanatory text shown in both states.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsToggleRow
import com.sysatra.core.design.theme.SysaTraColors

/** In-app controls for album cloud sync. Turning sync on applies at once;
 *  turning it off opens a confirmation AlertDialog and only disables once
 *  the user confirms. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumCloudSyncSettingsScreen(
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    model: AlbumCloudSyncSettingsViewModel = hiltViewModel(),
) {
    // Collected only while the lifecycle is at least STARTED, and each emitted value recomposes
    // the switch and the off-state hint.
    val enabled by model.isEnabled.collectAsStateWithLifecycle()
    // Held with remember rather than rememberSaveable, so it is lost when the activity is
    // recreated, as on rotation, and the dialog is then gone; it never changes the sync setting by
    // itself.
    var showDialog by remember { mutableStateOf(false) }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.album_cloud_sync_toggle_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .background(SysaTraColors.background)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SysaTraSettingsGroup(title = "") {
                SysaTraSettingsToggleRow(
                    title = stringResource(R.string.album_cloud_sync_toggle_title),
                    subtitle = stringResource(R.string.album_cloud_sync_toggle_subtitle),
                    checked = enabled,
                    onCheckedChange = { wantOn ->
                        if (wantOn) {
                            // Goes straight to the view model with no local change, so the switch
                            // flips only once isEnabled emits true.
                            model.enable()
                        } else {
                            // Only opens the dialog, because checked is still bound to enabled;
                            // the switch keeps showing on until the user confirms and the view
                            // model reports the change.
                            showDialog = true
                        }
                    },
                )
            }
            // Shown only while the view model reports sync as off, for example after
            // confirmDisable leads isEnabled to emit false; turning sync back on hides it again.
            if (!enabled) {
                Text(
                    text = stringResource(R.string.album_cloud_sync_frozen_hint),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Not conditional, so it appears whether sync is on or off.
            Text(
                text = stringResource(R.string.album_cloud_sync_explainer),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // Placed outside the Scaffold, so its appearance depends only on showDialog and not on the
    // scrolled content.
    if (showDialog) {
        // Back press, tapping outside and the cancel button all just clear the flag and leave sync
        // on. The confirm button clears the flag first and then calls confirmDisable, so the
        // dialog closes without waiting for the view model's state to change.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    model.confirmDisable()
                }) {
                    Text(stringResource(R.string.album_cloud_sync_disable_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text(stringResource(R.string.album_cloud_sync_disable_cancel))
                }
            },
            title = { Text(stringResource(R.string.album_cloud_sync_disable_title)) },
            text = { Text(stringResource(R.string.album_cloud_sync_disable_body)) },
        )
    }
}
