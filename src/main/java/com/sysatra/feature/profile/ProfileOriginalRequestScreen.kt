/*
 * Shows the profile's inbox of original requests by feeding a Hilt-provided ProfileInboxViewModel
 * into the shared OriginalRequestInboxScreen. Lists, refresh state and a one-shot toast come from
 * uiState, while saveProgress is collected as a separate flow. User actions are passed straight
 * through as view-model method references.
 */
package com.sysatra.feature.profile

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.feature.shared.OriginalRequestInboxScreen

@Composable
fun ProfileOriginalRequestScreen(
    onNavigateBack: () -> Unit,
    onClose: () -> Unit = {},
    viewModel: ProfileInboxViewModel = hiltViewModel(),
) {
    // Collection pauses whenever the lifecycle drops below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val saveProgress by viewModel.saveProgress.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Show the pending toast message as a snackbar, then clear it
    LaunchedEffect(uiState.toastMessageRes, uiState.toastMessageArg) {
        uiState.toastMessageRes?.let { textRes ->
            val message = uiState.toastMessageArg?.let { context.getString(textRes, it) } ?: context.getString(textRes)
            snackbarHostState.showSnackbar(message)
            // showSnackbar suspends until dismissal, so clearing happens afterwards; if either key
            // changes first, the effect is cancelled and this call is skipped.
            viewModel.clearToast()
        }
    }

    // The content padding is discarded, so the inbox is not inset by the Scaffold.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { _ ->
        OriginalRequestInboxScreen(
            pending = uiState.pending,
            history = uiState.history,
            sent = uiState.sent,
            isRefreshing = uiState.isRefreshing,
            onNavigateBack = onNavigateBack,
            onRefresh = viewModel::refresh,
            onApprove = viewModel::approve,
            onReject = viewModel::reject,
            onCancelRequest = viewModel::cancelSent,
            onSaveToLocal = viewModel::saveSentOriginalsToPhotos,
            onRetryUpload = viewModel::retryUpload,
            onClose = onClose,
            saveProgress = saveProgress,
        )
    }
}
