/*
 * Renders the social-publish hub as one pull-to-refresh list containing a material-library entry,
 * an intro card, the memoir section, an optional cold-start style card, the recommendations and
 * the style preferences. All data comes from the Hilt-provided view model's state flow, collected
 * with lifecycle awareness. Pulling to refresh calls reload(true). Tapping a recommendation
 * launches a coroutine that asks the view model for that row's media ids and hands them to
 * onComposeWithMediaIds. A focus flag read once from SocialPublishHubFocusHandoff can scroll the
 * list to the memoir item, and the file-level opt-in covers experimental Material 3 APIs such as
 * TopAppBar.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.FormatAlignLeft
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.SocialPublishHubCopy
import com.sysatra.feature.socialpublish.memoir.ui.MemoirHubSection
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService
import kotlinx.coroutines.launch
import android.net.Uri
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.sysatra.feature.socialpublish.domain.PublishRecommendation
import com.sysatra.feature.socialpublish.domain.PublishRecommendationCopy

/**
 * Hub entry point; the caller owns navigation through the callbacks, and the memoir, library and
 * compose callbacks default to no-ops, so a host that omits them gets rows that do nothing when
 * tapped.
 */
@Composable
fun SocialPublishHubScreen(
    onNavigateBack: () -> Unit,
    onNavigateToPublishContext: () -> Unit,
    onNavigateToStylePersonas: () -> Unit,
    onNavigateToMemoirTimeline: () -> Unit = {},
    onNavigateToMemoirSettings: () -> Unit = {},
    onNavigateToMemoirCreate: () -> Unit = {},
    onNavigateToMemoirDrafts: () -> Unit = {},
    onNavigateToMaterialLibrary: () -> Unit = {},
    onComposeWithMediaIds: (List<Long>) -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: SocialPublishHubViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // remember keeps the value from the first composition, so the handoff is consumed once when
    // the screen enters composition, and later recompositions neither read it again nor restart
    // the effect below.
    val focusMemoir = remember { SocialPublishHubFocusHandoff.consumeMemoirFocus() }
    // Scroll to the memoir section when another screen asked for it.
    LaunchedEffect(focusMemoir) {
        if (focusMemoir) {
            // Index 2 is the memoir item, counting the library card as 0 and the intro card as 1;
            // adding, removing or reordering items above MemoirHubSection requires changing this
            // number.
            listState.animateScrollToItem(2)
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.socialflow_hub_screen_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.socialflow_back_content_description),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SysaTraColors.Background,
                ),
            )
        },
        containerColor = SysaTraColors.Background,
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = { viewModel.reload(true) },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // listState is shared with the focus scroll above, and items are spaced 12dp apart, so
            // per-item padding only handles horizontal insets.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    HubMaterialLibraryCard(
                        onClick = onNavigateToMaterialLibrary,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                item {
                    HubIntroCard(modifier = Modifier.padding(horizontal = 16.dp))
                }
                item {
                    MemoirHubSection(
                        onNavigateToMemoirTimeline,
                        onNavigateToMemoirSettings,
                        onNavigateToMemoirCreate,
                        onNavigateToMemoirDrafts,
                        Modifier.padding(horizontal = 16.dp),
                    )
                }
                // In cold start the learning-status card sits here, above the recommendations;
                // otherwise HubPreferencesSection shows it inline, so it appears in exactly one
                // place. Because it comes after the memoir item, it does not shift the scroll
                // index used above.
                if (state.styleStatus.isColdStart) {
                    item {
                        SocialStyleLearningStatusCard(
                            state.styleStatus,
                            true,
                            Modifier.padding(horizontal = 16.dp),
                        )
                    }
                }
                item {
                    HubRecommendationsSection(
                        state = state,
                        onNavigateToPublishContext = onNavigateToPublishContext,
                        onRowClick = { row ->
                            scope.launch {
                                // The coroutine belongs to the composition's scope, so if the
                                // screen leaves composition before the media ids arrive, the work
                                // is cancelled and the compose callback is not called.
                                applyRecommendationRowTap(viewModel, row, onComposeWithMediaIds)
                            }
                        },
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                item {
                    HubPreferencesSection(
                        summary = state.styleStatus,
                        activePersonaName = state.activePersonaName,
                        onNavigateToPublishContext = onNavigateToPublishContext,
                        onNavigateToStylePersonas = onNavigateToStylePersonas,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                // Extra space at the end of the list; together with the 12dp item spacing it
                // leaves 24dp below the preferences section.
                item {
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }
        }
    }
}

/**
 * The whole card surface is the tap target for the library, and it shows only a title, with no
 * icon or chevron.
 */
@Composable
private fun HubMaterialLibraryCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.Surface,
        shadowElevation = 0.5.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = stringResource(R.string.socialflow_hub_material_library_title),
                style = SocialHubUiSpec.settingsRowTitleTextStyle,
                color = SysaTraColors.TextPrimary,
            )
        }
    }
}

/**
 * Static two-line introduction with no inputs besides the modifier, using the same shape, colour
 * and elevation as the other hub cards.
 */
@Composable
internal fun HubIntroCard(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.Surface,
        shadowElevation = 0.5.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = stringResource(R.string.socialflow_hub_intro_line_1),
                style = SocialHubUiSpec.bodyTextStyle,
                color = SysaTraColors.TextSecondary,
            )
            Text(
                text = stringResource(R.string.socialflow_hub_intro_line_2),
                style = SocialHubUiSpec.bodyTextStyle,
                color = SysaTraColors.TextSecondary,
            )
        }
    }
}

/**
 * Shows exactly one of three states: a loading row, an empty message, or a card of recommendation
 * rows. Loading is checked first, so a refresh that keeps old recommendations still shows the
 * spinner while state.isLoading is true.
 */
@Composable
private fun HubRecommendationsSection(
    state: SocialPublishHubUiState,
    onNavigateToPublishContext: () -> Unit,
    onRowClick: (HubRecommendationRow) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // Only TODAY selects the today title; every other window value falls through to the
        // recent-section title.
        val sectionTitle = if (state.window == HubRecommendationWindow.TODAY) {
            stringResource(SocialPublishHubCopy.todaySectionRes())
        } else {
            stringResource(SocialPublishHubCopy.recentSectionRes())
        }
        Text(
            modifier = Modifier.padding(start = 4.dp),
            text = sectionTitle,
            style = SocialHubUiSpec.sectionLabelTextStyle,
            color = SysaTraColors.TextSecondary,
        )

        if (state.isLoading) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 20.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = SysaTraColors.Primary,
                    strokeWidth = 2.dp,
                )
                Text(
                    modifier = Modifier.padding(start = 10.dp),
                    text = stringResource(SocialPublishHubCopy.loadingRes()),
                    style = SocialHubUiSpec.bodyTextStyle,
                    color = SysaTraColors.TextSecondary,
                )
            }
        } else if (state.recommendations.isEmpty()) {
            // The empty branch always uses the today-empty message, whichever window is active,
            // followed by a general hint.
            Column(
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Text(
                    text = stringResource(SocialPublishHubCopy.todayEmptyRes()),
                    style = SocialHubUiSpec.bodyTextStyle,
                    color = SysaTraColors.TextSecondary,
                )
                // The shortcut to publish-context settings appears only during cold start,
                // matching the cold-start card added higher in the list.
                if (state.styleStatus.isColdStart) {
                    TextButton(
                        modifier = Modifier.padding(top = 2.dp),
                        onClick = onNavigateToPublishContext,
                    ) {
                        Text(stringResource(R.string.socialflow_cold_start_cta))
                    }
                }
                Text(
                    modifier = Modifier.padding(top = 4.dp),
                    text = stringResource(SocialPublishHubCopy.emptyHintRes()),
                    style = SocialHubUiSpec.bodyTextStyle,
                    color = SysaTraColors.TextSecondary,
                )
            }
        } else {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                shape = RoundedCornerShape(12.dp),
                color = SysaTraColors.Surface,
                shadowElevation = 0.5.dp,
            ) {
                Column(modifier = Modifier.padding(horizontal = 14.dp)) {
                    // The footnote appears only for RECENT_DAYS and sits above the first row. The
                    // count 3 passed to fallbackFootnote is a fixed literal and is not taken from
                    // state.
                    if (state.window == HubRecommendationWindow.RECENT_DAYS) {
                        Text(
                            modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                            text = SocialPublishHubCopy.fallbackFootnote(LocalContext.current.resources, 3),
                            style = SocialHubUiSpec.bodyTextStyle,
                            color = SysaTraColors.TextSecondary,
                        )
                    }
                    // Rows are drawn in list order; each tap passes the whole
                    // HubRecommendationRow, so the media-id lookup receives the row itself, not
                    // just its recommendation.
                    state.recommendations.forEachIndexed { index, row ->
                        SocialPublishRecommendationRow(
                            recommendation = row.recommendation,
                            previewUris = row.previewUris,
                            onClick = { onRowClick(row) },
                        )
                        // Dividers go only between rows: with three rows (lastIndex 2), indices 0
                        // and 1 get a divider and the last does not, so two dividers are drawn.
                        if (index < state.recommendations.lastIndex) {
                            SocialHubSettingsDivider()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds the style settings card. The order is: publish-context row, then the learning-status
 * block when not in cold start, then the personas row, each separated by a divider.
 */
@Composable
private fun HubPreferencesSection(
    summary: StyleProfileRebuildService.StyleLearningStatusSummary,
    activePersonaName: String,
    onNavigateToPublishContext: () -> Unit,
    onNavigateToStylePersonas: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            modifier = Modifier.padding(start = 4.dp, top = 20.dp),
            text = stringResource(SocialPublishHubCopy.styleSectionRes()),
            style = SocialHubUiSpec.sectionLabelTextStyle,
            color = SysaTraColors.TextSecondary,
        )

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            shape = RoundedCornerShape(12.dp),
            color = SysaTraColors.Surface,
            shadowElevation = 0.5.dp,
        ) {
            Column(modifier = Modifier.padding(horizontal = 14.dp)) {
                // The subtitle is always supplied here, formatted from activePersonaName through
                // resources, so this row always shows two lines.
                SocialHubNavigationRow(
                    vector = Icons.Outlined.FormatAlignLeft,
                    title = stringResource(SocialPublishHubCopy.publishContextSettingsRes()),
                    onClick = onNavigateToPublishContext,
                    subtitle = SocialPublishHubCopy.activePersona(LocalContext.current.resources, activePersonaName),
                )
                // This is the counterpart of the cold-start check in the list: the status card
                // appears here only after cold start ends. It is passed false, false instead of
                // the single true used by the top-of-list copy.
                if (!summary.isColdStart) {
                    SocialHubSettingsDivider()
                    SocialStyleLearningStatusCard(
                        summary,
                        false,
                        Modifier.padding(vertical = 8.dp),
                        false,
                    )
                }
                // This divider is drawn whether or not the status block appeared, so the personas
                // row is always separated from the row above it.
                SocialHubSettingsDivider()
                SocialHubNavigationRow(
                    vector = Icons.Outlined.Person,
                    title = stringResource(SocialPublishHubCopy.personasRes()),
                    onClick = onNavigateToStylePersonas,
                )
            }
        }
    }
}

/**
 * Shared row layout for the settings card. The title column's weight(1f) takes the remaining
 * width, which pins the chevron to the end edge. Both icons have null descriptions, so
 * accessibility services read only the title and subtitle text.
 */
@Composable
private fun SocialHubNavigationRow(
    vector: ImageVector,
    title: String,
    onClick: () -> Unit,
    subtitle: String? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SysaTraColors.Primary,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = SocialHubUiSpec.settingsRowTitleTextStyle,
                color = SysaTraColors.TextPrimary,
            )
            // Without a subtitle the row collapses to the title alone and stays vertically centred
            // by the row's alignment.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = SocialHubUiSpec.bodyTextStyle,
                    color = SysaTraColors.TextSecondary,
                )
            }
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = SysaTraColors.TextTertiary,
        )
    }
}

// Loads the media ids behind a recommendation row and hands them to the composer.
private suspend fun applyRecommendationRowTap(
    viewModel: SocialPublishHubViewModel,
    row: HubRecommendationRow,
    onComposeWithMediaIds: (List<Long>) -> Unit,
) {
    // The call suspends until the view model returns the ids. The callback then runs in the
    // calling scope, which is the composition's coroutine scope from the screen.
    onComposeWithMediaIds(viewModel.mediaIdsForRecommendation(row))
}

// One recommendation: up to three preview thumbnails, the scenario line and the image count.
@Composable
private fun SocialPublishRecommendationRow(
    recommendation: PublishRecommendation,
    previewUris: List<Uri>,
    onClick: () -> Unit,
) {
    // The entire row is clickable, including the thumbnails, and its children are spaced 6dp
    // apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // At most three thumbnails are drawn: five preview URIs produce three 48dp cropped images,
        // and an empty list produces none.
        previewUris.take(3).forEach { uri ->
            AsyncImage(
                model = uri,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )
        }
        // This spacer adds to the row's 6dp arrangement spacing. With thumbnails, the gap before
        // the text is 6 + 6 + 6 = 18dp; with no thumbnails, the spacer is the first child and the
        // text starts 6 + 6 = 12dp in.
        Spacer(Modifier.width(6.dp))
        // weight(1f) lets the text column take whatever width the thumbnails leave.
        Column(modifier = Modifier.weight(1f)) {
            // The scenario line is a string resource chosen from the recommendation by
            // PublishRecommendationCopy, so changing its text means changing resources, not this
            // composable.
            Text(
                text = stringResource(PublishRecommendationCopy.localizedRationaleRes(recommendation)),
                style = SocialHubUiSpec.bodyTextStyle,
                color = SysaTraColors.TextPrimary,
            )
            // The count text is built from recommendation.suggestedImageCount using the current
            // context's resources, not from previewUris. It can therefore differ from the number
            // of thumbnails shown, which is capped at three.
            Text(
                text = SocialPublishHubCopy.imageCount(LocalContext.current.resources, recommendation.suggestedImageCount),
                style = SocialHubUiSpec.bodyTextStyle,
                color = SysaTraColors.TextSecondary,
            )
        }
    }
}
