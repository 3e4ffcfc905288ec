/*
 * Renders a feedback form that reads its state from a view model, lets the user type a message and
 * submits it along with the given app version label. Text edits go to the model's onBodyChange,
 * and the button calls submit. The screen only reacts to the resulting uiState fields body,
 * isSubmitting, notice and didSucceed. Once didSucceed becomes true, a success line appears and
 * the screen navigates back after a one-second pause.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileFeedbackComposeScreen(
    appVersionLabel: String,
    onNavigateBack: () -> Unit,
    model: ProfileFeedbackViewModel = hiltViewModel(),
) {
    // Collection is lifecycle-aware, so state updates are not collected while the screen's
    // lifecycle is below STARTED.
    val uiState by model.uiState.collectAsStateWithLifecycle()

    // Trimming blocks whitespace-only input: a body of "   " trims to "" and disables the button.
    // The flag also stays false while a submission is in flight, which prevents a second submit
    // before the first finishes.
    val canSubmit = uiState.body.trim().isNotEmpty() && !uiState.isSubmitting

    // The effect is keyed on didSucceed, so it restarts whenever that value flips. It does nothing
    // on the initial false. If didSucceed returns to false during the delay, the running coroutine
    // is cancelled and onNavigateBack is not called.
    LaunchedEffect(uiState.didSucceed) {
        if (uiState.didSucceed) {
            delay(1_000)
            onNavigateBack()
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.profile_feedback_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The content description gives screen readers a label for the back
                        // action.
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
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.profile_feedback_body),
                style = MaterialTheme.typography.bodyLarge,
                color = SysaTraColors.textSecondary,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The field shows uiState.body, so each keystroke appears only after
            // model::onBodyChange updates the state and the screen recomposes.
            OutlinedTextField(
                value = uiState.body,
                onValueChange = model::onBodyChange,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = { Text(stringResource(R.string.profile_feedback_placeholder)) },
            )
            // A spacer and message are added only when the notice maps to non-null text. Otherwise
            // the layout goes straight to the next block.
            profileFeedbackNoticeText(uiState.notice)?.let { errText ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = errText,
                    color = SysaTraColors.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The success message stays visible during the one-second delay before the effect
            // above navigates back.
            if (uiState.didSucceed) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.profile_feedback_success),
                    color = SysaTraColors.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The click passes the appVersionLabel received by this screen into submit. The
            // button's enabled state follows canSubmit.
            SysaTraPrimaryButton(
                onClick = { model.submit(appVersionLabel) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
                content = { Text(stringResource(R.string.profile_feedback_submit)) },
            )
        }
    }
}
