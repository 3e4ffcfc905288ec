/*
 * Puts an unlock prompt in front of the hidden album. The composable collects the view model's UI
 * state, asks it to initialize once, and then either hands off to HiddenPhotosScreen when the
 * state reports unlocked or skipped, or draws a lock prompt. The unlock button passes the hosting
 * activity to attemptUnlock. While isAuthenticating is true, the button is disabled and a spinner
 * sits over the prompt, and a non-null authError adds a warning line. Because initialize runs from
 * an effect, the first frame renders with the view model's starting state, before initialization
 * has run.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

/**
 * Auth gate in front of the hidden album.
 *
 * Shows [HiddenPhotosScreen] once the album is unlocked or the gate is skipped; otherwise
 * shows a lock prompt whose button starts an unlock attempt through the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HiddenPhotosGateScreen(
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    model: HiddenPhotosGateViewModel = hiltViewModel(),
) {
    // One context serves three uses: initialize, the biometry label in the subtitle, and finding
    // the activity for the unlock attempt.
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED, and each newly emitted state
    // recomposes this function.
    val state by model.uiState.collectAsStateWithLifecycle()
    // The Unit key makes this run once each time the screen enters composition. Leaving and
    // re-entering composition calls initialize again.
    LaunchedEffect(Unit) { model.initialize(context) }

    // Either flag alone is enough to bypass the prompt.
    if (state.isUnlocked || state.skipGate) {
        // Unlocked or gate skipped: show the hidden-album screen.
        HiddenPhotosScreen(onNavigateBack = onNavigateBack, modifier = modifier)
        // Returning early keeps the Scaffold below from composing at all. The caller's modifier
        // has already gone to the hidden-album screen.
        return
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.gal_hidden_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.common_back),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SysaTraColors.background,
                ),
            )
        },
        containerColor = SysaTraColors.background,
    ) { innerPadding ->
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .background(SysaTraColors.background),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This weight and the matching one at the bottom split the spare height equally,
                // which centres the column's content vertically.
                Spacer(Modifier.weight(1f))

                // The icon has no content description because the title and subtitle beside it
                // carry the meaning.
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.height(56.dp),
                    tint = SysaTraColors.primary,
                )
                Spacer(Modifier.height(24.dp))

                Text(
                    text = stringResource(R.string.hidden_photos_lock_title),
                    style = MaterialTheme.typography.headlineSmall,
                    color = SysaTraColors.textPrimary,
                )
                Spacer(Modifier.height(8.dp))
                // The subtitle formats the biometry label from HiddenAlbumLockService into the
                // string resource.
                Text(
                    text =
                        stringResource(
                            R.string.hidden_photos_lock_subtitle,
                            HiddenAlbumLockService.biometryLabel(context),
                        ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = SysaTraColors.textSecondary,
                    textAlign = TextAlign.Center,
                )

                // This block composes only while authError is non-null, so a cleared error removes
                // both the spacer and the text.
                state.authError?.let { error ->
                    Spacer(Modifier.height(12.dp))
                    // The when is used as a value, so Kotlin requires it to cover every
                    // HiddenGateAuthError case. Adding a case means adding a branch here.
                    val message =
                        when (error) {
                            HiddenGateAuthError.CannotStart -> stringResource(R.string.hidden_auth_cannot_start)
                            HiddenGateAuthError.Failed -> stringResource(R.string.hidden_auth_failed)
                        }
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.warning,
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(Modifier.height(32.dp))

                // Disabling the button while an attempt is running stops a second unlock from
                // being started on top of the first.
                SysaTraPrimaryButton(
                    onClick = { model.attemptUnlock(context.findFragmentActivity()) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    enabled = !state.isAuthenticating,
                ) {
                    Text(text = stringResource(R.string.hidden_photos_unlock))
                }

                Spacer(Modifier.weight(1f))
            }

            // The spinner is declared after the Column inside the Box, so it draws on top of the
            // prompt, centred in the padded area.
            if (state.isAuthenticating) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = SysaTraColors.primary,
                )
            }
        }
    }
}
