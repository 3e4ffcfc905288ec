/*
 * Collects ten view-model flows into Compose state and rebuilds the whole settings column from
 * them on each emission. Every user action goes back as a view-model call. Only two local flags,
 * one per bottom sheet, live in this composable. The scan mode shown is derived from the pause
 * state, so the mode rows and the allow switch both follow what the view model reports after
 * applyUserScanMode or setScanEnabled. Private helpers render mode rows and analysis switches, and
 * map model download phases to status strings.
 */
package com.sysatra.feature.profile

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraSettingsDivider
import com.sysatra.core.design.components.SysaTraSettingsGroup
import com.sysatra.core.design.components.SysaTraSettingsRow
import com.sysatra.core.design.components.SysaTraSettingsToggleRow
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.LibraryAnalysisGoal
import com.sysatra.feature.common.LibraryCapabilityCopy
import com.sysatra.feature.common.LibraryScanUserMode
import com.sysatra.feature.common.ModelResourcePhase
import com.sysatra.feature.common.ModelResourceStatusCopy
import java.text.DateFormat
import java.util.Date
import com.sysatra.feature.common.R as CommonR

/** How far ahead "remind me" schedules the reminder. */
private const val REMINDER_DELAY_MS = 60 * 60 * 1000L

/**
 * Library scan settings: scan status and capability progress, the scan mode, which analyses run
 * and which comes first, model downloads, a reminder to come back, and the places no city was
 * found for. Opened from Settings and from the scan notification.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScanSettingsScreen(
    onNavigateBack: () -> Unit,
    onOpenOrganizingResult: (LibraryOrganizingResult) -> Unit = {},
    viewModel: LibraryScanSettingsViewModel = hiltViewModel(),
) {
    // Each collector pauses while the lifecycle is below STARTED. The values read below are the
    // latest snapshot of each flow.
    val progress by viewModel.progress.collectAsStateWithLifecycle()
    val capability by viewModel.capability.collectAsStateWithLifecycle()
    val analysis by viewModel.analysisPrefs.collectAsStateWithLifecycle()
    val peopleResource by viewModel.peopleResource.collectAsStateWithLifecycle()
    val photosResource by viewModel.photosResource.collectAsStateWithLifecycle()
    val reminder by viewModel.reminderSnapshot.collectAsStateWithLifecycle()
    val reminderDenied by viewModel.reminderPermissionDenied.collectAsStateWithLifecycle()
    val unnamedPlaces by viewModel.unnamedPlaces.collectAsStateWithLifecycle()
    val organizingAvailable by viewModel.organizingAvailable.collectAsStateWithLifecycle()
    val wishlistMatchCount by viewModel.wishlistMatchCount.collectAsStateWithLifecycle()
    // Both flags use plain remember, so an open sheet closes when the screen is recreated, for
    // example after rotation.
    var showUnnamedPlaces by remember { mutableStateOf(false) }
    var showOrganizingGuide by remember { mutableStateOf(false) }
    // The context is used to check whether notifications are enabled at tap time and to open the
    // system notification settings.
    val context = LocalContext.current

    // The mode is recomputed from pauseState on every progress emission; the screen keeps no mode
    // of its own.
    val mode = LibraryScanUserMode.from(progress.pauseState)
    // Every mode other than Off counts as enabled. This value drives the allow switch, the status
    // title and the speed-up and reminder checks.
    val scanEnabled = mode != LibraryScanUserMode.Off

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = SysaTraColors.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.library_scan_nav_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.common_back),
                        )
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
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(
                text = stringResource(R.string.library_scan_explainer),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 20.dp),
            )

            // Status: the overall state, then one line per capability.
            SysaTraSettingsGroup(header = stringResource(R.string.library_scan_status_section)) {
                // The branches are checked in order, so Off wins over everything. A shown banner
                // reads as paused only when isPaused is also set. For example, with scan on,
                // showBanner true and isPaused false, the title is the working one; with scan on
                // and showBanner false, it is the complete one.
                val statusRes = when {
                    !scanEnabled -> R.string.library_scan_status_off
                    capability.showBanner && capability.isPaused -> R.string.library_scan_paused_summary
                    capability.showBanner -> R.string.library_scan_status_working
                    else -> R.string.library_scan_status_complete
                }
                // The percent subtitle depends on showBanner alone, not on scanEnabled.
                SysaTraSettingsRow(
                    title = stringResource(statusRes),
                    subtitle = if (capability.showBanner) "${capability.percent}%" else null,
                )
                SysaTraSettingsDivider()
                // checked comes from the derived mode, so the switch moves only after the new
                // pause state arrives. The method reference passes the new Boolean straight to
                // setScanEnabled.
                SysaTraSettingsToggleRow(
                    title = stringResource(R.string.library_scan_allow_foreground),
                    description = stringResource(R.string.library_scan_allow_foreground_hint),
                    checked = scanEnabled,
                    onCheckedChange = viewModel::setScanEnabled,
                )
                if (capability.showBanner) {
                    // displayProgress is converted to Float for the lambda form of progress, which
                    // the indicator reads when drawing.
                    LinearProgressIndicator(
                        progress = { capability.displayProgress.toFloat() },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
                // Each capability adds a divider and a row; an empty rows list adds nothing here.
                capability.rows.forEach { row ->
                    SysaTraSettingsDivider()
                    // When counts are shown they are appended to the status text. For example, 40
                    // processed of 120 adds " · 40/120".
                    val counts = if (LibraryCapabilityCopy.showsMeasuredCounts(row)) {
                        " · ${row.processed}/${row.total}"
                    } else {
                        ""
                    }
                    // The status string depends on the row, the pause flag and whether each model
                    // is still preparing, so the same stage can read differently as these change.
                    SysaTraSettingsRow(
                        title = stringResource(LibraryCapabilityCopy.stageTitleRes(row.stage)),
                        subtitle = stringResource(
                            LibraryCapabilityCopy.rowStatusRes(
                                row,
                                capability.isPaused,
                                capability.peopleModelPreparing,
                                capability.searchModelPreparing,
                            ),
                        ) + counts,
                    )
                }
                // The speed-up and background rows appear together under one check, which gets the
                // same capability and scanEnabled values as the status lines above.
                if (viewModel.canSpeedUp(capability, scanEnabled)) {
                    SysaTraSettingsDivider()
                    SysaTraSettingsRow(
                        icon = "⚡",
                        title = stringResource(R.string.library_scan_speedup),
                        subtitle = stringResource(R.string.library_scan_speedup_hint),
                        onClick = { viewModel.startTurboScan() },
                    )
                    SysaTraSettingsDivider()
                    SysaTraSettingsRow(
                        title = stringResource(CommonR.string.library_scan_continue_background),
                        subtitle = stringResource(CommonR.string.library_scan_continue_background_body),
                        onClick = { viewModel.keepOrganizingInBackground() },
                    )
                }
                // This row only raises the local flag; the guide sheet itself is drawn after the
                // Scaffold.
                SysaTraSettingsDivider()
                SysaTraSettingsRow(
                    title = stringResource(R.string.library_scan_background_details),
                    onClick = { showOrganizingGuide = true },
                )
                // What organizing has made ready so far, each opened from here.
                SysaTraSettingsDivider()
                Box(Modifier.padding(horizontal = 16.dp)) {
                    // Receives the capability snapshot, the available results and the wishlist
                    // match count, and forwards taps to onOpenOrganizingResult, which by default
                    // does nothing.
                    LibraryOrganizingResults(capability, organizingAvailable, wishlistMatchCount, onOpenOrganizingResult)
                }
            }

            // A first choice of what to analyse, or the offer to start the other analysis too.
            if (capability.requiresFeatureChoice) {
                // While a feature choice is required, the follow-up offer is not shown, because it
                // sits in the else branch.
                SysaTraSettingsGroup(
                    header = stringResource(CommonR.string.library_capability_feature_choice_prompt),
                ) {
                    // One row per LibraryAnalysisGoal entry, each followed by a divider, then the
                    // skip row. Choosing a goal goes through selectPriority, the same call the
                    // priority row uses.
                    LibraryAnalysisGoal.entries.forEach { goal ->
                        SysaTraSettingsRow(
                            title = stringResource(LibraryCapabilityCopy.goalTitleRes(goal)),
                            onClick = { viewModel.selectPriority(goal) },
                        )
                        SysaTraSettingsDivider()
                    }
                    SysaTraSettingsRow(
                        title = stringResource(CommonR.string.library_scenes_skip_initial),
                        onClick = { viewModel.skipInitialChoice() },
                    )
                }
            } else {
                // The follow-up group needs both a goal to offer and a null followUpDecision, so
                // it shows only until a decision has been recorded.
                val nextGoal = capability.nextGoalToOffer
                if (nextGoal != null && analysis.followUpDecision == null) {
                    // The header names the goal on offer, and the start and not-now rows below are
                    // read against it.
                    SysaTraSettingsGroup(header = stringResource(LibraryCapabilityCopy.goalTitleRes(nextGoal))) {
                        SysaTraSettingsRow(
                            title = stringResource(CommonR.string.library_scenes_start_next),
                            onClick = { viewModel.decideFollowUp(true) },
                        )
                        SysaTraSettingsDivider()
                        SysaTraSettingsRow(
                            title = stringResource(CommonR.string.library_scenes_not_now),
                            onClick = { viewModel.decideFollowUp(false) },
                        )
                    }
                }
            }

            // Scan mode: exactly one of the three is current.
            SysaTraSettingsGroup(
                header = stringResource(R.string.library_scan_mode_section),
                footer = stringResource(R.string.library_scan_mode_section_footer),
            ) {
                // Each row's check compares against the derived mode, so the mark follows the view
                // model's state, not the tap itself.
                ScanModeRow(
                    title = stringResource(R.string.library_scan_mode_full_title),
                    subtitle = stringResource(R.string.library_scan_mode_full_subtitle),
                    selected = mode == LibraryScanUserMode.FullScan,
                    onClick = { viewModel.applyUserScanMode(LibraryScanUserMode.FullScan) },
                )
                SysaTraSettingsDivider()
                ScanModeRow(
                    title = stringResource(R.string.library_scan_mode_background_title),
                    subtitle = stringResource(R.string.library_scan_mode_background_subtitle),
                    selected = mode == LibraryScanUserMode.BackgroundOnly,
                    onClick = { viewModel.applyUserScanMode(LibraryScanUserMode.BackgroundOnly) },
                )
                SysaTraSettingsDivider()
                ScanModeRow(
                    title = stringResource(R.string.library_scan_mode_off_title),
                    subtitle = stringResource(R.string.library_scan_mode_off_subtitle),
                    selected = mode == LibraryScanUserMode.Off,
                    onClick = { viewModel.applyUserScanMode(LibraryScanUserMode.Off) },
                )
            }

            // Which analyses run; with both on, the primary one comes first.
            SysaTraSettingsGroup(header = stringResource(R.string.library_scan_options_section)) {
                // A switch change maps to enableFeature or disableFeature with that switch's goal.
                // Both switches share one retry call, retryModelDownload, which takes no goal.
                AnalysisToggle(
                    title = stringResource(CommonR.string.library_scenes_people),
                    checked = analysis.peopleEnabled,
                    resource = peopleResource,
                    onChange = { on ->
                        if (on) viewModel.enableFeature(LibraryAnalysisGoal.People)
                        else viewModel.disableFeature(LibraryAnalysisGoal.People)
                    },
                    onRetry = { viewModel.retryModelDownload() },
                )
                SysaTraSettingsDivider()
                AnalysisToggle(
                    title = stringResource(CommonR.string.library_scenes_photo),
                    checked = analysis.photoAnalysisEnabled,
                    resource = photosResource,
                    onChange = { on ->
                        if (on) viewModel.enableFeature(LibraryAnalysisGoal.Photos)
                        else viewModel.disableFeature(LibraryAnalysisGoal.Photos)
                    },
                    onRetry = { viewModel.retryModelDownload() },
                )
                // The priority row appears only with both analyses on; with a single analysis
                // there is nothing to order.
                if (analysis.peopleEnabled && analysis.photoAnalysisEnabled) {
                    // A missing primaryGoal reads as People, so the subtitle and the tap target
                    // are always defined. For example, a null primary shows the People title, and
                    // a tap selects People.other.
                    val primary = analysis.primaryGoal ?: LibraryAnalysisGoal.People
                    SysaTraSettingsDivider()
                    // A tap hands the first place to the other analysis.
                    SysaTraSettingsRow(
                        title = stringResource(CommonR.string.library_scenes_priority_setting),
                        subtitle = stringResource(LibraryCapabilityCopy.goalTitleRes(primary)),
                        onClick = { viewModel.selectPriority(primary.other) },
                    )
                }
            }

            // A reminder to come back and finish, while work is left.
            if (viewModel.shouldOfferReminder(capability, scanEnabled) || reminder?.wasArmed == true) {
                // The group also stays while a reminder is armed, even after shouldOfferReminder
                // turns false, so an armed reminder stays visible.
                SysaTraSettingsGroup {
                    val requested = reminder?.requestedDate
                    // Each tap requests a one-off reminder one hour from the moment of the tap (60
                    // × 60 × 1000 ms). It passes whether notifications are enabled right then, and
                    // a later tap requests again with a fresh time.
                    SysaTraSettingsRow(
                        icon = "⏰",
                        title = stringResource(R.string.library_scan_reminder_title),
                        subtitle = requested?.let {
                            // The requested date is shown as a short time in the default locale
                            // and time zone, with no date part.
                            DateFormat.getTimeInstance(DateFormat.SHORT).format(it)
                        },
                        onClick = {
                            viewModel.requestReminder(
                                at = Date(System.currentTimeMillis() + REMINDER_DELAY_MS),
                                repeatsForWeek = false,
                                notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled(),
                            )
                        },
                    )
                    // The clear row needs a requested date, so an armed snapshot without one shows
                    // only the reminder row.
                    if (requested != null) {
                        SysaTraSettingsDivider()
                        SysaTraSettingsRow(
                            title = stringResource(R.string.library_scan_reminder_clear),
                            onClick = { viewModel.clearReminder() },
                        )
                    }
                }
                // The denied notice sits inside the reminder branch, so it is hidden whenever the
                // reminder group is hidden.
                if (reminderDenied) {
                    Text(
                        text = stringResource(R.string.library_scan_reminder_permission_denied),
                        color = SysaTraColors.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )
                    // Opens the app's notification settings; the notice goes until the next denial.
                    TextButton(
                        onClick = {
                            viewModel.clearReminderPermissionDenied()
                            context.startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                            )
                        },
                        modifier = Modifier.padding(horizontal = 8.dp),
                    ) {
                        Text(stringResource(R.string.library_guide_reminder_settings))
                    }
                }
            }

            // Places whose photos could not be matched to a city.
            SysaTraSettingsGroup {
                // badgeCount comes from the capability snapshot, while the list itself loads only
                // on tap. The same click opens the sheet and starts the load.
                SysaTraSettingsRow(
                    icon = "📍",
                    title = stringResource(R.string.library_scan_unnamed_places_title),
                    subtitle = stringResource(R.string.library_scan_unnamed_places_subtitle),
                    badgeCount = capability.unrecognizedCount,
                    onClick = {
                        showUnnamedPlaces = true
                        viewModel.loadUnnamedPlaces()
                    },
                )
            }
        }
    }

    // The guide offers the reminder under the same shouldOfferReminder check as the screen.
    // Choosing it closes the sheet first, then requests the same one-hour reminder as the row
    // above.
    if (showOrganizingGuide) {
        LibraryOrganizingGuideSheet(
            onDismiss = { showOrganizingGuide = false },
            showReminder = viewModel.shouldOfferReminder(capability, scanEnabled),
            onReminderChoose = {
                showOrganizingGuide = false
                viewModel.requestReminder(
                    at = Date(System.currentTimeMillis() + REMINDER_DELAY_MS),
                    repeatsForWeek = false,
                    notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled(),
                )
            },
        )
    }
    // The sheet shows whatever unnamedPlaces state the view model holds. Its retry reloads without
    // closing the sheet, and dismissing only clears the local flag.
    if (showUnnamedPlaces) {
        LibraryUnnamedPlacesSheet(
            state = unnamedPlaces,
            onRetry = { viewModel.loadUnnamedPlaces() },
            onDismiss = { showUnnamedPlaces = false },
        )
    }
}

/**
 * A settings row used as a radio item: the check badge marks the selected mode, no chevron is
 * drawn, and a tap applies the mode in place.
 */
@Composable
private fun ScanModeRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    SysaTraSettingsRow(
        title = title,
        subtitle = subtitle,
        badge = if (selected) "✓" else null,
        showChevron = false,
        onClick = onClick,
    )
}

/** An analysis switch; a model download that blocks it shows under it, with a retry when offered. */
@Composable
private fun AnalysisToggle(
    title: String,
    checked: Boolean,
    resource: ModelResourcePhase,
    onChange: (Boolean) -> Unit,
    onRetry: () -> Unit,
) {
    // blocked needs the switch to be on, so a download problem shows nothing while its analysis is
    // off. For example, checked with a blocking phase gets the status subtitle, while unchecked
    // gets none.
    val blocked = checked && ModelResourceStatusCopy.blocksFeatureProgress(resource)
    SysaTraSettingsToggleRow(
        title = title,
        subtitle = if (blocked) stringResource(modelResourceStatusRes(resource)) else null,
        checked = checked,
        onCheckedChange = onChange,
    )
    if (blocked && ModelResourceStatusCopy.offersRetry(resource)) {
        TextButton(onClick = onRetry, modifier = Modifier.padding(horizontal = 8.dp)) {
            Text(stringResource(CommonR.string.model_resource_retry))
        }
    }
}

/**
 * Maps every phase to a status string. Idle, Ready and Preparing share the preparing text.
 * Downloading and InsufficientSpace are matched as types with is, and the rest by equality. With
 * no else branch, a new phase has to be mapped here before this compiles.
 */
private fun modelResourceStatusRes(phase: ModelResourcePhase): Int = when (phase) {
    ModelResourcePhase.Idle,
    ModelResourcePhase.Ready,
    ModelResourcePhase.Preparing,
    -> CommonR.string.model_resource_preparing
    is ModelResourcePhase.Downloading -> CommonR.string.model_resource_downloading
    ModelResourcePhase.WaitingToRetry -> CommonR.string.model_resource_waiting_to_retry
    is ModelResourcePhase.InsufficientSpace -> CommonR.string.model_resource_space
    ModelResourcePhase.Unavailable -> CommonR.string.model_resource_unavailable
    ModelResourcePhase.Corrupt -> CommonR.string.model_resource_corrupt
    ModelResourcePhase.Untrusted -> CommonR.string.model_resource_untrusted
}

/**
 * Places no city was found for, newest first. Its title, done and retry labels and the
 * explanation and empty items are the shared lambdas of
 * ComposableSingletons$LibraryUnnamedPlacesSheetKt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LibraryUnnamedPlacesSheet(
    state: LibraryUnnamedPlacesState,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet fully, with no half-height stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        // The done action calls onDismiss, the same path as swiping the sheet away.
        TopAppBar(
            title = `ComposableSingletons$LibraryUnnamedPlacesSheetKt`.unnamedPlacesTitle,
            actions = {
                TextButton(onClick = onDismiss, content = `ComposableSingletons$LibraryUnnamedPlacesSheetKt`.doneButtonText)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
        )
        LazyColumn(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The explanation item comes first in every state, so it stays on top of the loading,
            // failure and result content alike.
            item(content = `ComposableSingletons$LibraryUnnamedPlacesSheetKt`.unnamedPlacesExplanation)
            when (state) {
                // Idle and Loading both show a spinner, so the sheet looks busy even before a load
                // has started.
                LibraryUnnamedPlacesState.Idle,
                LibraryUnnamedPlacesState.Loading,
                -> item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = SysaTraColors.primary)
                    }
                }
                // weight(1f) lets the failure text take the remaining width, while the retry
                // button keeps its own size at the end.
                LibraryUnnamedPlacesState.Failed -> item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.library_scan_unnamed_places_failed),
                            color = SysaTraColors.error,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = onRetry, content = `ComposableSingletons$LibraryUnnamedPlacesSheetKt`.retryButtonText)
                    }
                }
                is LibraryUnnamedPlacesState.Ready ->
                    if (state.places.isEmpty()) {
                        // An empty Ready list shows the shared empty text rather than leaving the
                        // area blank.
                        item(content = `ComposableSingletons$LibraryUnnamedPlacesSheetKt`.unnamedPlacesEmptyText)
                    } else {
                        // Places are keyed by id and listed in the order the state gives them.
                        // Each title is the date taken, or a dash when none is known.
                        items(state.places, key = { it.id }) { place ->
                            SysaTraSettingsRow(
                                icon = "📍",
                                title = place.dateTakenMillis?.let {
                                    // dateTakenMillis is treated as epoch milliseconds, wrapped in
                                    // a Date and formatted in the medium date style of the default
                                    // locale.
                                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it))
                                } ?: "—",
                                subtitle = "${place.photoCount} " +
                                    stringResource(R.string.library_scan_unnamed_places_photo_count),
                                showChevron = false,
                            )
                        }
                    }
            }
        }
    }
}
