/*
 * Shows the AI suggestions hub: a notification toggle, a list of album recommendations that can be
 * dismissed, and a list of photo batches already placed into albums that can be opened or
 * restored. All displayed data comes from one state object collected from the view model. Every
 * user action goes back out either to a view model method (toggle, dismiss, restore) or to the
 * navigation callbacks. The view model is asked to refresh once when the screen enters
 * composition, and the layout reacts to whatever state it emits afterwards.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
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
import com.sysatra.core.design.components.SysaTraSettingsToggleRow
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.albums.albumRecommendationReason
import com.sysatra.feature.albums.albumRecommendationTitle
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateless toward its caller apart from the two navigation lambdas; the view model defaults to a
 * Hilt-provided instance scoped to the current navigation entry, so tests or previews can pass
 * their own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiSuggestionsHubScreen(
    onNavigateBack: () -> Unit,
    onNavigateToAlbum: (albumId: String, familyId: String?) -> Unit,
    viewModel: AiSuggestionsHubViewModel = hiltViewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state emitted by the
    // view model triggers recomposition of everything below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on Unit, so recompositions do not repeat the refresh; it runs again only when this
    // composable leaves and re-enters composition.
    LaunchedEffect(Unit) { viewModel.refresh() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.album_home_ai_hub_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SysaTraColors.background
                )
            )
        },
        containerColor = SysaTraColors.background
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(SysaTraColors.background),
            contentAlignment = Alignment.Center
        ) {
            // The spinner replaces the content only when loading and both lists are empty; for
            // example isLoading true with two recommendations already present keeps the list
            // visible during a refresh instead of blanking it.
            if (uiState.isLoading && uiState.recommendations.isEmpty() && uiState.inAlbumRows.isEmpty()) {
                CircularProgressIndicator()
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    // This first group has an empty heading and carries only the toggle plus a
                    // footer string.
                    SysaTraSettingsGroup(
                        title = "",
                        footer = stringResource(com.sysatra.feature.albums.AlbumAiHubCopy.notifyFooterRes())
                    ) {
                        // The switch position is read from uiState and the new Boolean is handed
                        // straight to setNotifyEnabled, so it only shows the new position once the
                        // view model emits state with notifyEnabled changed.
                        SysaTraSettingsToggleRow(
                            title = stringResource(
                                com.sysatra.feature.albums.AlbumAiHubCopy.notifyTitleRes()
                            ),
                            subtitle = stringResource(
                                com.sysatra.feature.albums.AlbumAiHubCopy.notifySubtitleRes()
                            ),
                            checked = uiState.notifyEnabled,
                            onCheckedChange = viewModel::setNotifyEnabled
                        )
                    }

                    // The top padding separates this group from the toggle group above; its rows
                    // are the pending recommendations.
                    SysaTraSettingsGroup(
                        title = stringResource(
                            com.sysatra.feature.albums.AlbumAiHubCopy.sectionNewHistoryRes()
                        ),
                        modifier = Modifier.padding(top = 20.dp)
                    ) {
                        // An empty list shows a placeholder line rather than an empty group.
                        if (uiState.recommendations.isEmpty()) {
                            Text(
                                text = stringResource(com.sysatra.feature.albums.AlbumAiHubCopy.emptyHistoryRes()),
                                style = MaterialTheme.typography.bodySmall,
                                color = SysaTraColors.textSecondary,
                                modifier = Modifier.padding(vertical = 12.dp)
                            )
                        } else {
                            // A divider is drawn before every item except the first, so n
                            // recommendations get n - 1 dividers; three items give two.
                            uiState.recommendations.forEachIndexed { index, recommendation ->
                                if (index > 0) SysaTraSettingsDivider()
                                Column(
                                    modifier = Modifier.padding(vertical = 12.dp)
                                ) {
                                    // Title and reason text are built by helpers from the albums
                                    // feature; this screen does no formatting of the
                                    // recommendation itself.
                                    Text(
                                        text = albumRecommendationTitle(recommendation),
                                        style = MaterialTheme.typography.bodyLarge,
                                        color = SysaTraColors.textPrimary
                                    )
                                    Text(
                                        text = albumRecommendationReason(recommendation),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = SysaTraColors.textSecondary
                                    )
                                    // Both buttons call the same view model method. They differ
                                    // only in dismissProfile, which is false here and true on the
                                    // button below.
                                    TextButton(
                                        onClick = {
                                            viewModel.dismissRecommendation(recommendation, dismissProfile = false)
                                        }
                                    ) {
                                        Text(stringResource(R.string.album_recommendation_dismiss_once))
                                    }
                                    TextButton(
                                        onClick = {
                                            viewModel.dismissRecommendation(recommendation, dismissProfile = true)
                                        }
                                    ) {
                                        Text(stringResource(R.string.album_recommendation_dismiss_block))
                                    }
                                }
                            }
                        }
                    }
                    // This footer sits outside the group, so it is always shown below it, whether
                    // or not the list is empty.
                    Text(
                        text = stringResource(
                            com.sysatra.feature.albums.AlbumAiHubCopy.sectionNewHistoryFooterRes()
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                        modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp)
                    )

                    // The second list holds in-album batches; each row can navigate to its album
                    // or be restored.
                    SysaTraSettingsGroup(
                        title = stringResource(
                            com.sysatra.feature.albums.AlbumAiHubCopy.sectionInAlbumRes()
                        ),
                        modifier = Modifier.padding(top = 8.dp)
                    ) {
                        // Same placeholder pattern as the recommendation list when there are no
                        // rows.
                        if (uiState.inAlbumRows.isEmpty()) {
                            Text(
                                text = stringResource(com.sysatra.feature.albums.AlbumAiHubCopy.emptyInAlbumRes()),
                                style = MaterialTheme.typography.bodySmall,
                                color = SysaTraColors.textSecondary,
                                modifier = Modifier.padding(vertical = 12.dp)
                            )
                        } else {
                            // Dividers follow the same rule as above: none before the first row.
                            uiState.inAlbumRows.forEachIndexed { index, row ->
                                if (index > 0) SysaTraSettingsDivider()
                                Column(modifier = Modifier.padding(vertical = 4.dp)) {
                                    // Only this Row is clickable, and it passes the row's albumId
                                    // and its familyId, which may be null, to the navigation
                                    // callback; the restore button sits outside it in the
                                    // enclosing Column, so tapping restore does not also navigate.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                onNavigateToAlbum(row.albumId, row.familyId)
                                            }
                                            .padding(vertical = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Weight 1f gives the text column all width left over
                                        // after the chevron icon, keeping the icon pinned to the
                                        // trailing edge.
                                        Column(modifier = Modifier.weight(1f)) {
                                            // A null albumTitle falls back to the generic
                                            // untitled-album string.
                                            Text(
                                                text = row.albumTitle
                                                    ?: stringResource(
                                                        com.sysatra.feature.albums.AlbumAiHubCopy.untitledAlbumRes()
                                                    ),
                                                style = MaterialTheme.typography.bodyLarge,
                                                color = SysaTraColors.textPrimary
                                            )
                                            // A formatter is created for each row on every
                                            // composition, using a medium date style and a short
                                            // time style in the device's default locale at that
                                            // moment.
                                            val formatter = DateFormat.getDateTimeInstance(
                                                DateFormat.MEDIUM,
                                                DateFormat.SHORT,
                                                Locale.getDefault()
                                            )
                                            // The string resource receives two format arguments in
                                            // this order, photo count then formatted timestamp, so
                                            // its placeholders must match that order;
                                            // createdAtMillis is read as milliseconds since the
                                            // epoch by Date.
                                            Text(
                                                text = stringResource(
                                                    com.sysatra.feature.albums.AlbumAiHubCopy.inAlbumSubtitleRes(),
                                                    row.photoCount,
                                                    formatter.format(Date(row.createdAtMillis))
                                                ),
                                                style = MaterialTheme.typography.bodySmall,
                                                color = SysaTraColors.textSecondary,
                                                modifier = Modifier.padding(top = 2.dp)
                                            )
                                        }
                                        Icon(
                                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                            contentDescription = null,
                                            tint = SysaTraColors.textTertiary
                                        )
                                    }
                                    // Restore is keyed by batchId rather than albumId, so it acts
                                    // on this batch only; whether the row disappears afterwards
                                    // depends on the state the view model emits next.
                                    TextButton(
                                        onClick = { viewModel.restoreInAlbumBatch(row.batchId) }
                                    ) {
                                        Text(
                                            stringResource(
                                                com.sysatra.feature.albums.AlbumAiHubCopy.restoreRes()
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Footer for the in-album section, padded like the history footer so both line
                    // up under their groups.
                    Text(
                        text = stringResource(
                            com.sysatra.feature.albums.AlbumAiHubCopy.sectionInAlbumFooterRes()
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                        modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp)
                    )
                }
            }
        }
    }
}
