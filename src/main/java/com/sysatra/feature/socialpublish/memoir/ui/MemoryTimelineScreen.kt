/*
 * Shows a memoir timeline whose rows are grouped by year in one lazy list: an overview card first,
 * then a header and the rows for each year. The years of the visible list keys decide the current
 * year, and pill buttons to the newer and older neighbouring years fade out while the list
 * scrolls. The screen reads one view-model state and sends user actions back to the model. Flags
 * in that state open overlays drawn over the scaffold: media peek, a viewer supplied by the host,
 * a lightbox, a city edit sheet and an export sheet. Toasts go to the host snackbar while no
 * viewer is open, and to the viewer while it is open.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.memoir.ui

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.FootprintCityStop
import com.sysatra.feature.socialpublish.memoir.domain.MemoirCityShortName
import com.sysatra.feature.socialpublish.memoir.domain.MemoirTimelineViewerFirstScreen
import com.sysatra.feature.socialpublish.memoir.domain.MemoirTimelineYearNavigation
import com.sysatra.feature.socialpublish.memoir.domain.MemoirYearJumpChromePolicy
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearGrouping
import com.sysatra.feature.socialpublish.ui.SocialHubUiSpec
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws the whole timeline screen from the model's state and places every overlay after the
 * scaffold so each one draws above it. When content is null, opening a photo sets no visible
 * viewer, because the viewer block below only draws when content is present.
 */
@Composable
fun MemoryTimelineScreen(
    onNavigateBack: () -> Unit,
    /**
     * 视图器 composable，由宿主提供；为 `null` 时不显示视图器。
     */
    content: (@Composable (MemoirLibraryViewerContent) -> Unit)? = null,
    model: MemoryTimelineViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background are only shown once the screen is visible again.
    val uiState by model.state.collectAsStateWithLifecycle()
    val timeline = uiState.timeline
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // viewer 非空即视图器打开。
    val viewerState = remember { mutableStateOf<MemoirOpenLibraryViewer?>(null) }
    // The delegate lets this function read and clear the viewer. The raw viewerState object is
    // kept as well so that OpenLibraryViewerAction can open the viewer by writing to it.
    var viewer by viewerState

    // Grouping is rerun only when the rows list changes, not on every recomposition such as the
    // ones caused by scrolling.
    val yearGroups = remember(uiState.rows) {
        TimelinePosterYearGrouping.group(uiState.rows)
    }
    // Both header keys and row keys point to their year, so any visible item except the overview
    // can name its section. For example, a 2023 group with rows "a" and "b" gives
    // yearScrollId(2023)→2023, "a"→2023 and "b"→2023.
    val yearToSectionKey = remember(yearGroups) {
        buildMap {
            for (group in yearGroups) {
                put(MemoirTimelineYearNavigation.yearScrollId(group.year), group.year)
                group.rows.forEach { row -> put(row.id, group.year) }
            }
        }
    }
    // Starts at the first year in the state, or null if there are none. There is no remember key,
    // so a later change to the years list does not reset it; the effect below updates it instead.
    var currentJumpYear by remember { mutableStateOf<Int?>(uiState.years.firstOrNull()) }
    // derivedStateOf passes on a new value only when the list of visible keys actually changes,
    // not on every layout pass. Keys that are not strings are dropped.
    val visibleScrollKeys by remember {
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }
    }
    // Runs again each time the visible keys or the years change. The previous year is passed in so
    // that the resolver has a fallback when no visible key maps to a year.
    LaunchedEffect(visibleScrollKeys, uiState.years) {
        currentJumpYear = MemoirTimelineYearNavigation.resolvedCurrentYear(
            visibleScrollKeys,
            yearToSectionKey,
            uiState.years,
            currentJumpYear,
        )
    }
    // isScrollInProgress is read during composition so that the effect below restarts on each
    // scroll start and stop.
    val scrollInProgress = listState.isScrollInProgress
    var showYearChrome by remember { mutableStateOf(true) }
    // Scrolling hides the jump chrome at once. When scrolling stops, the effect waits 180 ms
    // before showing it again. If scrolling starts again within that time, the effect is cancelled
    // and restarted, so the chrome stays hidden.
    LaunchedEffect(scrollInProgress) {
        if (scrollInProgress) {
            showYearChrome = false
        } else {
            delay(180L)
            showYearChrome = MemoirYearJumpChromePolicy.shouldShowChrome(true)
        }
    }
    // Falls back to the first year, then to 0 when there are no years. With no years the chrome
    // flag below is false, so the 0 is never offered as a jump target.
    val activeYear = currentJumpYear ?: uiState.years.firstOrNull() ?: 0
    // Either neighbour may be null at the ends of the years list. Each jump pill depends on its
    // own neighbour.
    val adjacentJumpYears = MemoirTimelineYearNavigation.adjacentYears(activeYear, uiState.years)

    // Keyed on viewer as well as toast, so a toast left pending while the viewer was open is shown
    // here once the viewer closes. showSnackbar suspends until the snackbar is gone, and only then
    // is the toast consumed.
    LaunchedEffect(uiState.toast, viewer) {
        // 仅 viewer 关闭时由宿主弹 snackbar。
        if (viewer != null) return@LaunchedEffect
        uiState.toast?.let {
            snackbar.showSnackbar(it)
            model.consumeToast()
        }
    }

    // A pill shows only when the chrome is visible, at least one year exists, and there is a
    // neighbour year in that direction.
    val footprintChrome = showYearChrome && uiState.years.isNotEmpty()
    val showNewerYearJump = footprintChrome && adjacentJumpYears.newerYear != null
    val showOlderYearJump = footprintChrome && adjacentJumpYears.olderYear != null

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            Icons.Filled.ArrowBack,
                            stringResource(R.string.social_publish_memoir_cd_back),
                        )
                    }
                },
                actions = {
                    if (timeline != null && uiState.rows.isNotEmpty()) {
                        // Sets the flag that opens the export sheet at the end of this function.
                        // The button only appears when a timeline with rows exists, which is the
                        // same condition the sheet needs.
                        IconButton(onClick = { model.showExport(true) }) {
                            Text(
                                stringResource(R.string.memoir_timeline_export_action),
                                color = SysaTraColors.chinaRed,
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = SysaTraColors.background,
    ) { inner ->
        if (timeline == null || uiState.rows.isEmpty()) {
            // Empty state, used when the timeline is missing or has no rows. No list or jump pills
            // are drawn here.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .padding(24.dp),
            ) {
                Text(
                    stringResource(R.string.memoir_timeline_empty_title),
                    style = SocialHubUiSpec.emphasisBodyTextStyle.copy(fontWeight = FontWeight.SemiBold),
                    color = SysaTraColors.textPrimary,
                )
                Text(
                    stringResource(R.string.memoir_timeline_empty_detail),
                    modifier = Modifier.padding(top = 8.dp),
                    style = SocialHubUiSpec.bodyTextStyle,
                    color = SysaTraColors.textSecondary,
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner),
            ) {
                // Item order is overview, then each year's header followed by its rows. Every key
                // must be unique in the list, and these same keys feed visibleScrollKeys and
                // yearToSectionKey.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 48.dp),
                ) {
                item("overview") {
                    // The city count comes from timeline.byCity, while the photo and video totals
                    // add up every row, including skipped ones.
                    FootprintOverviewCard(
                        cityCount = timeline.byCity.size,
                        photoCount = uiState.rows.sumOf { it.photoCount },
                        videoCount = uiState.rows.sumOf { it.videoCount },
                        latestCity = timeline.latestCity?.cityName?.let {
                            // Uses the device's default locale tag and falls back to the full city
                            // name when no short name is returned.
                            MemoirCityShortName.displayName(
                                it,
                                listOf(Locale.getDefault().toLanguageTag()),
                            ) ?: it
                        },
                        stops = uiState.stops,
                    )
                }
                yearGroups.forEach { group ->
                    item(key = MemoirTimelineYearNavigation.yearScrollId(group.year)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .padding(start = 20.dp, top = 28.dp, end = 20.dp, bottom = 4.dp),
                        ) {
                            // Together with the row's 20 dp start padding, this places the year
                            // text 40 dp from the start edge.
                            Spacer(
                                modifier = Modifier.width(20.dp),
                            )
                            // The year is drawn as a plain number with no localized formatting.
                            Text(
                                "${group.year}",
                                color = SysaTraColors.textPrimary,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // isLast marks the final row of each year group, not of the whole list.
                    itemsIndexed(
                        group.rows,
                        key = { _, r -> r.id },
                    ) { index, row ->
                        // Each callback is remembered per row, so a row keeps equal callbacks
                        // across recompositions.
                        TimelineAxisRow(
                            row = row,
                            thumbs = uiState.thumbs,
                            skipped = row.id in uiState.skippedRowIds,
                            preferredPrefix = uiState.preferredByRowId[row.id].orEmpty(),
                            excludedFromFirstScreen = uiState.excludedByRowId[row.id].orEmpty(),
                            isLast = index == group.rows.lastIndex,
                            onToggleSkip = remember(model, row) { ToggleSkipAction(model, row) },
                            onPin = remember(model, row) { PinToFirstScreenAction(model, row) },
                            onDemote = remember(model, row) { DemoteFromFirstScreenAction(model, row) },
                            onEditCity = remember(timeline, model, row) { OpenEditAction(timeline, model, row) },
                            onPeek = remember(model) { PeekAction(model) },
                            onPeekEnd = remember(model) { PeekDefaultAction(model) },
                            onOpenPhoto = remember(row, scope, model, content) {
                                // The remember keys leave out viewerState, because it is itself
                                // remembered and stays the same object for the life of the screen.
                                OpenLibraryViewerAction(row, scope, model, content, viewerState)
                            },
                            onEnsureThumbs = remember(model) { EnsureThumbsAction(model) },
                        )
                    }
                }
                }
                // The newer-year pill sits at the top start of the list and the older-year pill at
                // the bottom start, each fading with the chrome flag.
                AnimatedVisibility(
                    visible = showNewerYearJump,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 16.dp, top = 12.dp),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    adjacentJumpYears.newerYear?.let { year ->
                        YearJumpCapsule(
                            year = year,
                            onClick = {
                                scope.launch {
                                    // The action is built with the current list state and groups,
                                    // then invoked with the launched coroutine's scope, so the
                                    // scroll runs inside that coroutine.
                                    ScrollToYearAction(listState, yearGroups, year)(this)
                                }
                            },
                        )
                    }
                }
                AnimatedVisibility(
                    visible = showOlderYearJump,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 16.dp, bottom = 16.dp),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    adjacentJumpYears.olderYear?.let { year ->
                        YearJumpCapsule(
                            year = year,
                            onClick = {
                                scope.launch {
                                    ScrollToYearAction(listState, yearGroups, year)(this)
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // peek 浮层盖在 Scaffold 之上
    uiState.peek?.let { item ->
        MemoirMediaPeekOverlay(
            Uri.parse(item.uri),
            item.isLivePhoto,
            item.width,
            item.height,
            { model.peek(null) },
        )
    }
    }

    // 足迹视图器：仅在宿主注入 content 时显示。
    viewer?.let { v ->
        if (content != null) {
            // Membership ids come back as strings, and any that do not parse as Long are dropped.
            // For example, ["12", "x", "7"] gives {12, 7} as the first-screen ids the viewer sees.
            val exclusion =
                MemoirTimelineViewerFirstScreen.membershipIds(
                    v.pool,
                    uiState.preferredByRowId[v.rowId].orEmpty(),
                    uiState.excludedByRowId[v.rowId].orEmpty(),
                ).mapNotNull { it.toLongOrNull() }.toSet()
            // While the viewer is open, the toast is passed to it and the host snackbar effect
            // returns early. onToastConsumed clears the toast once the viewer has shown it.
            content(
                MemoirLibraryViewerContent(
                    photos = v.photos,
                    startMediaId = v.startMediaId,
                    firstScreenMediaIds = exclusion,
                    // viewer 打开时 toast 交给视图器显示，宿主不弹 snackbar。
                    toast = uiState.toast,
                    onSetAsFirstScreen = { mediaId ->
                        model.pinToFirstScreen(v.rowId, mediaId.toString(), v.pool)
                    },
                    onMoveToCandidates = { mediaId ->
                        model.demoteFromFirstScreen(v.rowId, mediaId.toString(), v.pool)
                    },
                    onToastConsumed = model::consumeToast,
                    onDismiss = { viewer = null },
                ),
            )
        }
    }

    // The lightbox draws whenever the state holds one, and closing it goes back through the model.
    uiState.lightbox?.let { lb ->
        MemoirPhotoLightbox(
            uris = lb.uris,
            initialIndex = lb.initialIndex,
            onDismiss = model::closeLightbox,
        )
    }

    // The sheet starts from the saved override for the city key and falls back to the cluster's
    // own representative refs when there is no override. Saving and resetting go back to the model
    // by that key.
    uiState.editingCluster?.let { cluster ->
        CityRepresentativeEditSheet(
            cluster = cluster,
            thumbs = uiState.thumbs,
            currentRefs =
                uiState.overrides[cluster.cityKey]
                    ?: cluster.representativePhotoRefs,
            onDismiss = model::closeEdit,
            onSave = { refs -> model.saveOverride(cluster.cityKey, refs) },
            onReset = { model.resetOverride(cluster.cityKey) },
        )
    }

    // Needs both the export flag and a timeline, since the row pools are taken from
    // timeline.byCity. Dismissing it clears the flag through the model.
    if (uiState.showExport && timeline != null) {
        TimelinePosterExportSheet(
            rows = uiState.rows,
            thumbs = uiState.thumbs,
            skippedRowIds = uiState.skippedRowIds,
            preferredByRowId = uiState.preferredByRowId,
            excludedByRowId = uiState.excludedByRowId,
            rowPools = timeline.byCity,
            onToggleSkip = model::toggleSkip,
            onDismiss = { model.showExport(false) },
        )
    }
}

/**
 * Header card for the list that shows a city count, media totals and the latest city, with a
 * footprint map below them when stops exist.
 */
@Composable
private fun FootprintOverviewCard(
    cityCount: Int,
    photoCount: Int,
    videoCount: Int,
    latestCity: String?,
    stops: List<FootprintCityStop>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Text(
            stringResource(R.string.memoir_timeline_footprint_section),
            style = SocialHubUiSpec.sectionLabelTextStyle,
            color = SysaTraColors.textTertiary,
        )
        // 城市数 · 照片数 · 最近城市
        Row(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The cities stat is always shown, even when the count is 0.
            FootprintStat(Icons.Outlined.Place, stringResource(R.string.memoir_timeline_cities_stat, cityCount))
            // 有视频时分开显示照片与视频数。
            FootprintStat(
                Icons.Outlined.Photo,
                if (videoCount > 0) {
                    // With a video count above 0, photos and videos get separate numbers.
                    // Otherwise only the photo count string is used, for example 12 photos and 0
                    // videos gives the single-count form.
                    stringResource(R.string.memoir_timeline_photos_stat_split, photoCount, videoCount)
                } else {
                    stringResource(R.string.memoir_timeline_photos_stat, photoCount)
                },
            )
            // A null or blank latest city drops this stat completely, so the row holds only two
            // entries.
            if (!latestCity.isNullOrBlank()) {
                FootprintStat(
                    Icons.Outlined.NearMe,
                    stringResource(R.string.memoir_timeline_latest_city, latestCity),
                )
            }
        }
        // 有站点时显示足迹地图。
        if (stops.isNotEmpty()) {
            // Padding is applied before clip, so the rounded corners are cut around the map itself
            // rather than around its top margin.
            MemoirFootprintMap(
                stops = stops,
                modifier = Modifier.padding(top = 10.dp).clip(RoundedCornerShape(12.dp)),
            )
        }
    }
}

/**
 * Icon-and-label pair used for each overview stat. The icon has no content description, so only
 * the label text carries its meaning.
 */
@Composable
private fun FootprintStat(vector: ImageVector, label: String) {
    // 小图标 + 次要色正文同行。
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            vector,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = SysaTraColors.textSecondary,
        )
        Text(
            label,
            modifier = Modifier.padding(start = 4.dp),
            style = SocialHubUiSpec.bodyTextStyle,
            color = SysaTraColors.textSecondary,
        )
    }
}

/**
 * Pill button for jumping to a year. The visible label and the accessibility description come from
 * separate string resources, both formatted with the year.
 */
@Composable
private fun YearJumpCapsule(
    year: Int,
    onClick: () -> Unit,
) {
    val label = stringResource(R.string.memoir_timeline_jump_year, year)
    val a11y = stringResource(R.string.memoir_timeline_jump_year_a11y, year)
    // A 50 percent corner radius makes the ends fully round, and the slightly translucent surface
    // lets list content show through while the pill floats over it.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(percent = 50),
        color = SysaTraColors.surface.copy(alpha = 0.92f),
        shadowElevation = 2.dp,
        modifier = Modifier.semantics { contentDescription = a11y },
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            color = SysaTraColors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
