/*
 * Builds the profile settings screen: a top bar with a back arrow over a scrolling column of
 * setting groups, drawn in the order given by ProfileInformationArchitecture.settingsBlocks. State
 * flows one way, from ProfileViewModel.uiState down into the private block composables. User
 * actions flow back out either through the caller's navigation callbacks or through view-model
 * setters. Each of the library, account and support blocks loops over its own row list, so the
 * order of blocks and rows is decided outside this code. Turning the hidden-photos lock off goes
 * through runHiddenLockDisable, which asks for system authentication before changing the setting.
 */
package com.sysatra.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraDestructiveSettingsRow
import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.components.SysaTraSettingsToggleRow
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraTypography
import kotlinx.coroutines.launch

/**
 * Entry composable; the caller supplies every navigation target, while the view model comes from
 * Hilt unless one is passed in. Both appVersionLabel and versionName feed the version row; a
 * non-blank versionName always wins over the other two sources.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSettingsScreen(
    onNavigateBack: () -> Unit,
    onSignOut: () -> Unit,
    onNavigateToHiddenPhotos: () -> Unit,
    onNavigateToHiddenPeople: () -> Unit,
    onNavigateToLibraryScan: () -> Unit,
    onNavigateToAlbumCloudSync: () -> Unit,
    onNavigateToLoginMethods: () -> Unit,
    onNavigateToLanguage: () -> Unit,
    onNavigateToAiSuggestions: () -> Unit,
    onNavigateToAccountDeletion: () -> Unit,
    onNavigateToFeedback: () -> Unit,
    onReplayFeatureGuide: () -> Unit,
    onNavigateToAppVersion: () -> Unit,
    appVersionLabel: String,
    versionName: String,
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    // Lifecycle-aware collection stops while the screen is below STARTED, and each new
    // ProfileUiState recomposes the blocks that read it.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on appVersionLabel, so it reruns whenever the label changes; a blank label is ignored
    // and never overwrites one already stored in the view model.
    LaunchedEffect(appVersionLabel) {
        if (appVersionLabel.isNotBlank()) {
            viewModel.setAppVersionLabel(appVersionLabel)
        }
    }
    // A Unit key runs refresh once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.profile_settings_title),
                        style = SysaTraTypography.titleMedium,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.Background),
            )
        },
        containerColor = SysaTraColors.Background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .background(SysaTraColors.Background)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Blocks render in list order with a 20 dp gap before every block except the first.
            // For example, a list of three blocks gets two spacers, and a block missing from the
            // list is simply not drawn.
            ProfileInformationArchitecture.settingsBlocks.forEachIndexed { index, block ->
                if (index > 0) Spacer(Modifier.height(20.dp))
                when (block) {
                    ProfileInformationArchitecture.SettingsBlock.PhotosPrivacy -> PhotosPrivacyBlock(
                        uiState = uiState,
                        viewModel = viewModel,
                        onNavigateToHiddenPhotos = onNavigateToHiddenPhotos,
                        onNavigateToHiddenPeople = onNavigateToHiddenPeople,
                    )
                    ProfileInformationArchitecture.SettingsBlock.LibraryTools -> LibraryToolsBlock(
                        uiState = uiState,
                        onNavigateToLibraryScan = onNavigateToLibraryScan,
                        onNavigateToAlbumCloudSync = onNavigateToAlbumCloudSync,
                    )
                    ProfileInformationArchitecture.SettingsBlock.Account -> AccountBlock(
                        onNavigateToLoginMethods = onNavigateToLoginMethods,
                        onNavigateToLanguage = onNavigateToLanguage,
                    )
                    ProfileInformationArchitecture.SettingsBlock.Support -> SupportBlock(
                        onReplayFeatureGuide = onReplayFeatureGuide,
                        onNavigateToFeedback = onNavigateToFeedback,
                        onNavigateToAiSuggestions = onNavigateToAiSuggestions,
                    )
                    // Prefer the version name, then the stored label, then the label passed in.
                    ProfileInformationArchitecture.SettingsBlock.About -> AboutBlock(
                        versionDisplay = versionName.ifBlank { uiState.appVersionLabel.ifBlank { appVersionLabel } },
                        onNavigateToAppVersion = onNavigateToAppVersion,
                    )
                    ProfileInformationArchitecture.SettingsBlock.SignOut -> {
                        // The group gets an empty title, so the destructive row stands on its own
                        // with no section heading text.
                        SysaTraSettingsGroup(title = "") {
                            SysaTraDestructiveSettingsRow(
                                title = stringResource(R.string.profile_sign_out),
                                onClick = onSignOut,
                            )
                        }
                    }
                    // Account deletion is offered only while uiState.isOnline is true; offline,
                    // the row is disabled and an explanation appears under it.
                    ProfileInformationArchitecture.SettingsBlock.DeleteAccount -> {
                        SysaTraSettingsGroup(title = "") {
                            SysaTraDestructiveSettingsRow(
                                title = stringResource(R.string.profile_account_deletion),
                                enabled = uiState.isOnline,
                                onClick = onNavigateToAccountDeletion,
                            )
                        }
                        // This uses the same flag as the row's enabled state, so the hint shows
                        // exactly when the row cannot be tapped.
                        if (!uiState.isOnline) {
                            Text(
                                modifier = Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp),
                                text = stringResource(R.string.profile_account_deletion_offline),
                                style = MaterialTheme.typography.labelSmall,
                                color = SysaTraColors.TextTertiary,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Renders the hidden-content group: the hidden photos and hidden people rows, an optional lock
 * toggle, then the original auto-save and screenshot toggles. The two navigation rows use
 * callbacks, while the three toggles write straight to the view model.
 */
@Composable
private fun PhotosPrivacyBlock(
    uiState: ProfileUiState,
    viewModel: ProfileViewModel,
    onNavigateToHiddenPhotos: () -> Unit,
    onNavigateToHiddenPeople: () -> Unit,
) {
    val context = LocalContext.current
    // The check is remembered per context, so it runs once rather than on every recomposition. A
    // change in device authentication support is only picked up once the context changes or this
    // block re-enters composition.
    val canEvaluateLock = remember(context) { HiddenAlbumLockService.canEvaluate(context) }
    // This scope is tied to the block's composition, so an authentication coroutine launched from
    // it is cancelled if the block leaves composition.
    val scope = rememberCoroutineScope()

    SysaTraSettingsGroup(title = stringResource(R.string.profile_section_photos_hidden)) {
        SysaTraSettingsRow(
            icon = "\uD83D\uDC41\u200D\uD83D\uDDE8",
            title = if (uiState.hiddenPhotoCount > 0) {
                // A positive count selects the counted strings; for example, 3 formats the title
                // and subtitle with 3. Zero falls back to the plain title and the empty-state
                // subtitle.
                stringResource(R.string.profile_row_hidden_photos_count, uiState.hiddenPhotoCount)
            } else {
                stringResource(R.string.profile_row_hidden_photos)
            },
            subtitle = if (uiState.hiddenPhotoCount > 0) {
                stringResource(R.string.profile_row_hidden_photos_manage, uiState.hiddenPhotoCount)
            } else {
                stringResource(R.string.profile_row_hidden_photos_empty)
            },
            onClick = onNavigateToHiddenPhotos,
        )
        SysaTraSettingsDivider()
        SysaTraSettingsRow(
            icon = "\uD83D\uDE48",
            title = stringResource(R.string.profile_row_hidden_people),
            subtitle = if (uiState.hiddenPeopleCount > 0) {
                // The hidden people title never changes; only the subtitle switches between the
                // count form and the empty form.
                stringResource(R.string.profile_row_hidden_people_count, uiState.hiddenPeopleCount)
            } else {
                stringResource(R.string.profile_row_hidden_people_empty)
            },
            onClick = onNavigateToHiddenPeople,
        )
        // Both the divider and the lock toggle sit inside this check, so a device that cannot
        // evaluate the lock gets neither, and no doubled divider appears.
        if (canEvaluateLock) {
            SysaTraSettingsDivider()
            // The prompt title and subtitle are resolved here because stringResource is composable
            // and cannot be called from inside the onCheckedChange lambda.
            val hiddenLockTitle = stringResource(R.string.profile_row_hidden_lock_title)
            val disableSubtitle = stringResource(R.string.profile_hidden_lock_disable_subtitle)
            // checked reads view-model state rather than local state, so the switch only moves
            // once the view model publishes a new value.
            SysaTraSettingsToggleRow(
                title = hiddenLockTitle,
                subtitle = stringResource(
                    R.string.profile_row_hidden_lock_subtitle,
                    HiddenAlbumLockService.biometryLabel(context),
                ),
                checked = uiState.requireBiometricForHidden,
                onCheckedChange = { enable ->
                    if (enable) {
                        // Turning the lock on needs no authentication; only turning it off is
                        // gated.
                        viewModel.setRequireBiometricForHidden(true)
                    } else {
                        // If findFragmentActivity returns null, nothing is launched and the state
                        // does not change, so the switch stays on.
                        context.findFragmentActivity()?.let { activity ->
                            scope.launch {
                                // This call suspends while the system prompt is showing; the
                                // outcome decides whether the lock is cleared.
                                runHiddenLockDisable(activity, hiddenLockTitle, disableSubtitle, viewModel)
                            }
                        }
                    }
                },
            )
        }
        SysaTraSettingsDivider()
        SysaTraSettingsToggleRow(
            title = stringResource(R.string.profile_original_auto_save_title),
            subtitle = stringResource(R.string.profile_original_auto_save_subtitle),
            checked = uiState.originalAutoSaveEnabled,
            onCheckedChange = viewModel::setOriginalAutoSaveEnabled,
        )
        SysaTraSettingsDivider()
        SysaTraSettingsToggleRow(
            title = stringResource(com.sysatra.app.R.string.profile_row_always_hide_screenshots),
            checked = uiState.alwaysHideScreenshots,
            onCheckedChange = viewModel::setAlwaysHideScreenshots,
        )
    }
}

@Composable
private fun LibraryToolsBlock(
    uiState: ProfileUiState,
    onNavigateToLibraryScan: () -> Unit,
    onNavigateToAlbumCloudSync: () -> Unit,
) {
    SysaTraSettingsGroup(title = stringResource(R.string.profile_section_library)) {
        // Rows follow libraryToolRows order, with a divider before every row except the first, so
        // a one-row list shows no divider.
        ProfileInformationArchitecture.libraryToolRows.forEachIndexed { index, row ->
            if (index > 0) SysaTraSettingsDivider()
            when (row) {
                ProfileInformationArchitecture.LibraryToolRow.LibraryScan -> {
                    SysaTraSettingsRow(
                        icon = "\uD83D\uDD0D",
                        title = stringResource(R.string.profile_row_library_scan),
                        subtitle = libraryScanSubtitle(uiState.libraryScanSubtitle),
                        onClick = onNavigateToLibraryScan,
                    )
                }
                ProfileInformationArchitecture.LibraryToolRow.AlbumCloudSync -> {
                    SysaTraSettingsRow(
                        icon = "☁️",
                        title = stringResource(R.string.profile_row_album_cloud_sync),
                        subtitle = stringResource(
                            if (uiState.albumCloudSyncEnabled) {
                                R.string.album_cloud_sync_row_subtitle_on
                            } else {
                                R.string.album_cloud_sync_row_subtitle_off
                            },
                        ),
                        onClick = onNavigateToAlbumCloudSync,
                    )
                }
            }
        }
    }
}

@Composable
private fun AccountBlock(
    onNavigateToLoginMethods: () -> Unit,
    onNavigateToLanguage: () -> Unit,
) {
    SysaTraSettingsGroup(title = stringResource(R.string.profile_section_account)) {
        // Same pattern as the library group: accountRows sets the order, with dividers only
        // between rows.
        ProfileInformationArchitecture.accountRows.forEachIndexed { index, row ->
            if (index > 0) SysaTraSettingsDivider()
            when (row) {
                ProfileInformationArchitecture.AccountRow.LoginMethods -> {
                    SysaTraSettingsRow(
                        icon = "\uD83D\uDD11",
                        title = stringResource(R.string.profile_row_login_methods),
                        subtitle = stringResource(R.string.profile_row_login_methods_subtitle),
                        onClick = onNavigateToLoginMethods,
                    )
                }
                ProfileInformationArchitecture.AccountRow.Language -> {
                    SysaTraSettingsRow(
                        icon = "\uD83C\uDF10",
                        title = stringResource(R.string.profile_row_language),
                        subtitle = currentLanguageRowSubtitle(),
                        chevron = true,
                        onClick = onNavigateToLanguage,
                    )
                }
            }
        }
    }
}

@Composable
private fun SupportBlock(
    onReplayFeatureGuide: () -> Unit,
    onNavigateToFeedback: () -> Unit,
    onNavigateToAiSuggestions: () -> Unit,
) {
    SysaTraSettingsGroup(title = stringResource(R.string.profile_section_support)) {
        // supportRows decides which support rows appear and in what order; the when below maps
        // each entry to its row.
        ProfileInformationArchitecture.supportRows.forEachIndexed { index, row ->
            if (index > 0) SysaTraSettingsDivider()
            when (row) {
                ProfileInformationArchitecture.SupportRow.FeatureGuide -> {
                    // The feature guide row has no subtitle and turns its chevron off; tapping it
                    // calls onReplayFeatureGuide.
                    SysaTraSettingsRow(
                        icon = "▶",
                        title = stringResource(R.string.profile_feature_guide_replay),
                        chevron = false,
                        onClick = onReplayFeatureGuide,
                    )
                }
                ProfileInformationArchitecture.SupportRow.Feedback -> {
                    SysaTraSettingsRow(
                        icon = "\uD83D\uDCAC",
                        title = stringResource(R.string.profile_row_feedback),
                        subtitle = stringResource(R.string.profile_row_feedback_subtitle),
                        onClick = onNavigateToFeedback,
                    )
                }
                ProfileInformationArchitecture.SupportRow.AiSuggestions -> {
                    SysaTraSettingsRow(
                        icon = "\u2728",
                        title = stringResource(R.string.profile_row_ai_suggestions),
                        subtitle = stringResource(R.string.profile_row_ai_suggestions_subtitle),
                        onClick = onNavigateToAiSuggestions,
                    )
                }
            }
        }
    }
}

/**
 * Shows the brand row and the version row, then the legal footer outside the group. versionDisplay
 * arrives already chosen by the caller's fallback chain.
 */
@Composable
private fun AboutBlock(
    versionDisplay: String,
    onNavigateToAppVersion: () -> Unit,
) {
    SysaTraSettingsGroup(title = stringResource(R.string.profile_section_about)) {
        // The brand row gets no onClick and no chevron; only the version row below it has a tap
        // action.
        SysaTraSettingsRow(
            icon = "\uD83D\uDCF7",
            title = stringResource(R.string.profile_brand_name),
            subtitle = stringResource(R.string.profile_brand_subtitle),
            chevron = false,
        )
        SysaTraSettingsDivider()
        SysaTraSettingsRow(
            icon = "ℹ️",
            title = stringResource(R.string.profile_row_version),
            subtitle = versionDisplay,
            onClick = onNavigateToAppVersion,
        )
    }
    // The footer is drawn after the group rather than inside it, so it appears beneath the About
    // section with its own padding.
    ProfileLegalFooter(modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp))
}

/**
 * This is composable because it resolves string resources, and it returns plain text for a row
 * subtitle. For example, Scanning with processed 120, total 500 and eta "3 min" formats the
 * scanning string with the stage title, 120, 500 and the ETA prefix filled with "3 min". A null
 * eta passes an empty suffix instead.
 */
@Composable
private fun libraryScanSubtitle(subtitle: LibraryScanSubtitle): String {
    // An absent ETA yields an empty suffix.
    val etaSuffix: @Composable (String?) -> String = { eta ->
        eta?.let { stringResource(R.string.profile_library_scan_eta_prefix, it) }.orEmpty()
    }
    // The when covers NotStarted by equality and the other three states by type; Paused and
    // Scanning differ only in which format string they use.
    return when (subtitle) {
        LibraryScanSubtitle.NotStarted ->
            stringResource(R.string.profile_library_scan_not_started)
        is LibraryScanSubtitle.Paused ->
            stringResource(
                R.string.profile_library_scan_paused,
                stringResource(subtitle.stageTitleRes),
                subtitle.processed,
                subtitle.total,
                etaSuffix(subtitle.eta),
            )
        is LibraryScanSubtitle.Scanning ->
            stringResource(
                R.string.profile_library_scan_scanning,
                stringResource(subtitle.stageTitleRes),
                subtitle.processed,
                subtitle.total,
                etaSuffix(subtitle.eta),
            )
        is LibraryScanSubtitle.CompletedIndexed ->
            stringResource(R.string.profile_library_scan_completed_indexed, subtitle.count)
    }
}

/**
 * Switches the hidden-photos lock off once the user passes the system prompt. A device that can't
 * authenticate at all skips the gate anyway (HiddenAlbumLockService.shouldSkipGate), so the lock is
 * switched off there too; a cancelled or failed prompt leaves it on.
 */
private suspend fun runHiddenLockDisable(
    activity: FragmentActivity,
    title: String,
    subtitle: String,
    viewModel: ProfileViewModel,
) {
    // Success and Unavailable clear the lock, while Cancelled and Failed leave it unchanged, so
    // the switch goes back to showing on.
    when (HiddenAlbumLockService.authenticate(activity, title, subtitle)) {
        HiddenAlbumLockService.UnlockResult.Success,
        HiddenAlbumLockService.UnlockResult.Unavailable,
        -> viewModel.setRequireBiometricForHidden(false)
        HiddenAlbumLockService.UnlockResult.Cancelled,
        HiddenAlbumLockService.UnlockResult.Failed,
        -> Unit
    }
}
