/*
 * Lists the user's feedback threads from a Hilt view model's state and asks it to reload on entry.
 * The body picks one of three views. A spinner shows while loading with nothing listed, an empty
 * message shows when there are no threads, and otherwise a lazy list of rows appears. A notice
 * line for offline or failed states sits above whichever view is chosen. Navigation is left to the
 * caller: back, compose and opening a thread by id are all passed in as callbacks.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.theme.SysaTraColors
import java.util.Locale

/**
 * The user's feedback threads, newest as the server sends them. A row opens its thread; the top
 * bar starts a new one. The list reloads each time the screen enters composition, so a reply read
 * in a thread clears its unread badge on return.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileFeedbackListScreen(
    onNavigateBack: () -> Unit,
    onCompose: () -> Unit,
    onOpenThread: (feedbackId: String) -> Unit,
    model: ProfileFeedbackListViewModel = hiltViewModel(),
) {
    // Collection pauses below the STARTED lifecycle state. The reads of isLoading, items and
    // notice below all come from the same snapshot of state.
    val uiState by model.uiState.collectAsStateWithLifecycle()

    // The effect is keyed on Unit, so recompositions from new state do not call reload again. It
    // is cancelled if the screen leaves composition.
    LaunchedEffect(Unit) { model.reload() }

    // innerPadding carries the top bar's height and must be applied to the body, or the first rows
    // would sit under the bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.profile_feedback_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.common_back),
                        )
                    }
                },
                actions = {
                    TextButton(onClick = onCompose) {
                        // The compose action is always offered, even while loading or after a
                        // failed load.
                        Text(stringResource(R.string.profile_feedback_new))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The notice does not depend on isLoading or items. After a failed reload it can
            // therefore appear above rows that were already loaded.
            profileFeedbackNoticeText(uiState.notice)?.let { message ->
                Text(
                    text = message,
                    color = SysaTraColors.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            }
            when {
                // The spinner shows only while nothing is listed; a reload keeps the rows.
                uiState.isLoading && uiState.items.isEmpty() -> Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner is centred 48dp below the notice area rather than filling the
                    // screen.
                    CircularProgressIndicator(color = SysaTraColors.primary)
                }
                // This branch is reached only once loading is false with no items. When isLoading
                // is true but items are present, the else branch keeps showing the rows.
                uiState.items.isEmpty() -> Text(
                    text = stringResource(R.string.profile_feedback_list_empty),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
                )
                else -> SysaTraSettingsGroup {
                    // Rows are composed lazily inside the settings group, so only visible threads
                    // build their row.
                    LazyColumn {
                        // The key ties each row's state to the thread id, so ids must be unique
                        // within the list, as LazyColumn rejects duplicate keys. In each row,
                        // ifBlank falls back to the user's own text when the preview is empty or
                        // whitespace only. The time label uses the device default locale.
                        items(uiState.items, key = { it.id }) { item ->
                            if (item != uiState.items.first()) SysaTraSettingsDivider()
                            // The latest reply is previewed when there is one, the user's own text
                            // otherwise.
                            SysaTraSettingsRow(
                                title = item.latestPreview.ifBlank { item.body },
                                subtitle = FeedbackTranscriptTime.label(item.createdAt, locale = Locale.getDefault()),
                                badge = if (item.unread) stringResource(R.string.profile_feedback_unread) else null,
                                onClick = { onOpenThread(item.id) },
                            )
                        }
                    }
                }
            }
        }
    }
}
