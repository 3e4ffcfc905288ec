/*
 * Renders photo search as two pages chosen by the view model's showsResults flag: an entry page
 * with the nearby row, recent queries, scene chips, people, places and place-overview items, and a
 * results page with filter chips and a selectable photo grid. The view model owns query, results,
 * toasts and the photo viewer, all read as lifecycle-aware state. Selection lives only in this
 * composition, as an ordered list of picked ids plus a set derived from it, and exitSelectionMode
 * and toggleSelected are the only helpers that change it. Back, clear and cancel ask the view
 * model which level to return to, and only a LeaveSearch answer calls onDismiss. Nearby search
 * checks location permission first and falls back to a system permission request whose answer is
 * routed back into the view model.
 */
package com.sysatra.feature.timeline

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.SectionedPhotoGrid

/**
 * Photo search: free text, people, places, scene chips and nearby photos, with recent queries on
 * the entry page and a dated result grid on the results page. [onDismiss] leaves search;
 * [onJumpToTimeline] runs after a photo's date was handed to the Photos tab.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TimelineSearchScreen(
    onDismiss: () -> Unit,
    onJumpToTimeline: () -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: TimelineSearchViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value, so each of these reads is the newest state once the screen is
    // visible again.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val queryText by viewModel.queryText.collectAsStateWithLifecycle()
    val showsResults by viewModel.showsResults.collectAsStateWithLifecycle()
    val poiOverview by viewModel.poiOverview.collectAsStateWithLifecycle()
    val toast by viewModel.toast.collectAsStateWithLifecycle()
    val viewerPhotoId by viewModel.viewerPhotoId.collectAsStateWithLifecycle()
    val viewerPhotos by viewModel.viewerPhotos.collectAsStateWithLifecycle()
    val incompleteAnalysis by viewModel.incompleteAnalysisDisclosure.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Selection state is held with plain remember, so it lasts only as long as this composition
    // and is not saved across configuration changes.
    val isSelectionMode = remember { mutableStateOf(false) }
    val selectedOrder = remember { mutableStateOf<List<Long>>(emptyList()) }
    // Rebuilt on every recomposition: selectedOrder keeps the pick order and the set gives fast
    // membership checks, e.g. picks [7, 3] give {7, 3} and a header count of 2.
    val selectedIds = selectedOrder.value.toSet()

    // The callback gets one entry per requested permission; any true grant is enough, so
    // {fine=false, coarse=true} still starts the nearby search, and only when both are denied does
    // the view model hear onNearbyLocationDenied.
    val nearbyPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        if (grants.values.any { it }) viewModel.startDeviceNearbySearch() else viewModel.onNearbyLocationDenied()
    }
    // Keyed on the view model and launcher only, so the same action object is passed down across
    // recompositions; focusManager and context are captured when it is first created.
    val requestNearby = remember(viewModel, nearbyPermissionLauncher) {
        RequestNearbySearchAction(focusManager, context, viewModel, nearbyPermissionLauncher)
    }

    // Runs once when the screen enters composition and again only if the view model instance
    // changes; the three calls run in this order inside one coroutine.
    LaunchedEffect(viewModel) {
        viewModel.consumeNearbyHandoffIfNeeded()
        viewModel.refreshNearbyPhotoCountIfAuthorized()
        viewModel.refreshPoiOverview()
    }
    // Collects for as long as the screen is composed; each emission goes to a
    // SelectionExitCollector built over the two selection states.
    LaunchedEffect(viewModel) {
        viewModel.setPlaceDidBind.collect(SelectionExitCollector<Unit>(isSelectionMode, selectedOrder))
    }
    // The dispose step runs when the screen leaves composition or the view model key changes,
    // using the context captured here.
    DisposableEffect(viewModel) {
        onDispose { SearchSessionDisposable(context, viewModel).dispose() }
    }
    // Keyed on the mapped text: showSnackbar suspends until the snackbar is dismissed or times
    // out, and only then is the toast cleared. If a new text arrives first, this effect is
    // cancelled and clearToast is skipped for the old one.
    val toastText = toast?.let { timelineSearchToastText(it) }
    LaunchedEffect(toastText) {
        val text = toastText ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(text)
        viewModel.clearToast()
    }
    // Selection mode is unwound before any search level, so one back press while picking photos
    // only clears the picks.
    BackHandler {
        if (isSelectionMode.value) {
            exitSelectionMode(isSelectionMode, selectedOrder)
        } else if (viewModel.navigateBack() == TimelineSearchLevelAction.LeaveSearch) {
            onDismiss()
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            // onBack and onClear leave search only when the view model answers LeaveSearch, while
            // onCancel always abandons the session and dismisses.
            SearchBar(
                query = queryText,
                onQueryChange = viewModel::updateQuery,
                onSubmit = {
                    focusManager.clearFocus()
                    viewModel.submitQuery()
                },
                onBack = {
                    if (viewModel.navigateBack() == TimelineSearchLevelAction.LeaveSearch) onDismiss()
                },
                onClear = {
                    if (viewModel.clearSearchField() == TimelineSearchLevelAction.LeaveSearch) onDismiss()
                },
                onCancel = {
                    viewModel.abandonSearchSession()
                    onDismiss()
                },
            )
            // The view model decides which page shows; the selection state is passed down by
            // reference so the results page can change it directly.
            if (showsResults) {
                SearchResults(
                    state = state,
                    isSelectionMode = isSelectionMode,
                    selectedOrder = selectedOrder,
                    selectedIds = selectedIds,
                    onToggleFilter = ToggleFilterTokenAction(viewModel),
                    onOpenPhoto = viewModel::openPhoto,
                )
            } else {
                SearchEntry(
                    state = state,
                    poiOverview = poiOverview,
                    incompleteAnalysis = incompleteAnalysis,
                    onNearby = requestNearby,
                    onRecent = SelectSuggestionAction(viewModel),
                    onRemoveRecent = RemoveRecentQueryAction(viewModel),
                    onClearRecents = ClearRecentQueriesAction(viewModel),
                    onSceneChip = SelectContentChipAction(viewModel),
                    onDiscoveryItem = SelectDiscoveryItemAction(viewModel),
                    onPoiItem = viewModel::selectPoiOverviewItem,
                )
            }
        }
        // Placed last in the Box so the snackbar draws above both pages, anchored 24dp above the
        // bottom edge.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp),
        )
    }

    // Copied to a local val because a delegated property cannot be smart-cast to non-null.
    val activeViewerPhotoId = viewerPhotoId
    // The viewer opens only when both an id and a non-empty photo list are present; an id with an
    // empty list shows nothing.
    if (activeViewerPhotoId != null && viewerPhotos.isNotEmpty()) {
        Dialog(
            onDismissRequest = viewModel::dismissViewer,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            TimelinePhotoViewerScreen(
                photos = viewerPhotos,
                initialPhotoId = activeViewerPhotoId,
                onDismiss = viewModel::dismissViewer,
                callbacks = TimelinePhotoViewerCallbacks(
                    onMarkAsFolded = viewModel::markAsFolded,
                    onMarkAsPhoto = viewModel::markAsPhoto,
                    onHide = viewModel::hidePhoto,
                    resolvePlaceName = viewModel::resolveViewerPlaceName,
                    onJumpToTimeline = { photo ->
                        viewModel.dismissViewer()
                        if (TimelinePhotoJumpPolicy.hasJumpTarget(photo.dateTakenMillis)) {
                            // The viewer always closes first; the date is handed over and
                            // onJumpToTimeline runs only when the jump policy accepts the photo's
                            // dateTakenMillis.
                            TimelinePhotoJumpHandoff.request(photo.dateTakenMillis)
                            onJumpToTimeline()
                        }
                    },
                ),
            )
        }
    }
}

/** Leaves selection mode and forgets the picked photos. */
internal fun exitSelectionMode(
    isSelectionMode: MutableState<Boolean>,
    selectedOrder: MutableState<List<Long>>,
) {
    // Both values reset together so the header count, the cancel button and the grid checkmarks
    // all clear in one recomposition.
    isSelectionMode.value = false
    selectedOrder.value = emptyList()
}

/** Adds [photoId] to the end of the picks, or removes it when [selectedIds] already holds it. */
internal fun toggleSelected(
    selectedIds: Set<Long>,
    selectedOrder: MutableState<List<Long>>,
    photoId: Long,
) {
    // Membership comes from selectedIds, so it must match selectedOrder.value: with picks [5, 9],
    // toggling 9 gives [5] and toggling 2 gives [5, 9, 2]; list minus removes only the first
    // match.
    selectedOrder.value =
        if (photoId in selectedIds) selectedOrder.value - photoId else selectedOrder.value + photoId
}

/** Nearby search: asks for location access first when the app does not have it yet. */
internal fun requestNearbySearch(
    focusManager: FocusManager,
    context: Context,
    viewModel: TimelineSearchViewModel,
    nearbyPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // Either fine or coarse location counts as authorized, so coarse-only access skips the
    // request.
    focusManager.clearFocus()
    val authorized = NEARBY_PERMISSIONS.any { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
    if (authorized) {
        viewModel.startDeviceNearbySearch()
    } else {
        // Both permissions are requested together; the answer arrives in the launcher callback set
        // up in TimelineSearchScreen.
        nearbyPermissionLauncher.launch(NEARBY_PERMISSIONS)
    }
}

/**
 * The same array is used for both the granted check and the request, so the two stay in step.
 */
private val NEARBY_PERMISSIONS =
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

@Composable
private fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    onClear: () -> Unit,
    onCancel: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Laid out as back button, search field taking the remaining width through weight, then
        // cancel.
        IconButton(onClick = onBack, content = ComposableSingletonsTimelineSearchScreenKt.backIcon)
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = ComposableSingletonsTimelineSearchScreenKt.searchPlaceholderText,
            leadingIcon = ComposableSingletonsTimelineSearchScreenKt.searchLeadingIcon,
            trailingIcon = if (query.isNotEmpty()) {
                { IconButton(onClick = onClear, content = ComposableSingletonsTimelineSearchScreenKt.clearQueryIcon) }
            } else {
                // With an empty query the trailing slot is null, so no clear button takes space;
                // the Search IME action routes to onSubmit.
                null
            },
            keyboardActions = androidx.compose.foundation.text.KeyboardActions(onSearch = { onSubmit() }),
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                imeAction = androidx.compose.ui.text.input.ImeAction.Search,
            ),
        )
        TextButton(onClick = onCancel, content = ComposableSingletonsTimelineSearchScreenKt.cancelButtonText)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SearchEntry(
    state: TimelineSearchUiState,
    poiOverview: PoiOverviewUiState,
    incompleteAnalysis: Boolean,
    onNearby: () -> Unit,
    onRecent: (String) -> Unit,
    onRemoveRecent: (String) -> Unit,
    onClearRecents: () -> Unit,
    onSceneChip: (PhotoContentSceneChip) -> Unit,
    onDiscoveryItem: (TimelineSearchDiscoveryItem) -> Unit,
    onPoiItem: (PoiOverviewItem) -> Unit,
) {
    // The whole entry page scrolls as one column, so long recent or discovery lists push later
    // sections down rather than scrolling on their own.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onNearby)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ComposableSingletonsTimelineSearchScreenKt.locationPinText()
            // The label switches to the locating text while a nearby lookup is in progress, and
            // the photo count appears only when it is above zero.
            Text(
                text = stringResource(
                    if (state.isNearbyLocating) R.string.timeline_search_nearby_locating else R.string.timeline_search_nearby,
                ),
                color = SysaTraColors.textPrimary,
            )
            if (state.nearbyPhotoCount > 0) {
                Text("${state.nearbyPhotoCount}", color = SysaTraColors.textSecondary)
            }
        }
        if (incompleteAnalysis) {
            // This reuses the same string the results page shows for the
            // NATURAL_LANGUAGE_UNAVAILABLE empty reason.
            Text(stringResource(R.string.timeline_search_nl_soon), color = SysaTraColors.textSecondary)
        }
        // The recent section, with its clear-all button, appears only when there is at least one
        // stored query.
        if (state.recentQueries.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle(stringResource(R.string.timeline_search_recent_title), Modifier.weight(1f))
                TextButton(onClick = onClearRecents, content = ComposableSingletonsTimelineSearchScreenKt.clearAllRecentsText)
            }
            state.recentQueries.forEach { recent ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the text re-selects that query, while the icon beside it removes
                    // just that one entry.
                    Text(
                        text = recent,
                        color = SysaTraColors.textPrimary,
                        modifier = Modifier
                            .weight(1f)
                            .clickable { onRecent(recent) }
                            .padding(vertical = 8.dp),
                    )
                    IconButton(
                        onClick = { onRemoveRecent(recent) },
                        content = ComposableSingletonsTimelineSearchScreenKt.removeRecentIcon,
                    )
                }
            }
        }
        // Scene chips are never drawn as selected; each label is the display name followed by its
        // photo count, e.g. "Beach 12".
        if (state.sceneChips.isNotEmpty()) {
            SectionTitle(stringResource(R.string.timeline_search_content_chips_title))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                state.sceneChips.forEach { chip ->
                    FilterChip(
                        selected = false,
                        onClick = { onSceneChip(chip) },
                        label = { Text("${chip.displayName} ${chip.photoCount}") },
                    )
                }
            }
        }
        DiscoveryItems(stringResource(R.string.timeline_search_people_title), state.people, onDiscoveryItem)
        DiscoveryItems(stringResource(R.string.timeline_search_places_title), state.places, onDiscoveryItem)
        // Confirmed items come first, then unconfirmed ones, with no de-duplication between the
        // two lists.
        val poiItems = poiOverview.confirmed + poiOverview.unconfirmed
        poiItems.forEach { item ->
            Text(
                text = "${item.displayName} ${item.photoCount}",
                color = SysaTraColors.textPrimary,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPoiItem(item) }
                    .padding(vertical = 8.dp),
            )
        }
        // The empty hint depends only on the four discovery sources; the nearby row and recent
        // queries do not stop it from showing.
        if (state.sceneChips.isEmpty() && state.people.isEmpty() && state.places.isEmpty() && poiItems.isEmpty()) {
            Text(stringResource(R.string.timeline_search_discovery_empty), color = SysaTraColors.textSecondary)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DiscoveryItems(
    title: String,
    items: List<TimelineSearchDiscoveryItem>,
    onItem: (TimelineSearchDiscoveryItem) -> Unit,
) {
    // Returning early also hides the section title, so an empty people or places list leaves no
    // heading.
    if (items.isEmpty()) return
    SectionTitle(title)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { item ->
            FilterChip(
                selected = false,
                onClick = { onItem(item) },
                label = { Text("${item.title} ${item.photoCount}") },
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = SysaTraColors.textSecondary,
        modifier = modifier,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SearchResults(
    state: TimelineSearchUiState,
    isSelectionMode: MutableState<Boolean>,
    selectedOrder: MutableState<List<Long>>,
    selectedIds: Set<Long>,
    onToggleFilter: (TimelineSearchFilterToken) -> Unit,
    onOpenPhoto: (Long) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In selection mode the header counts picks from selectedIds, otherwise it shows
            // displayedPhotoCount from the view model.
            Text(
                text = if (isSelectionMode.value) {
                    "${stringResource(R.string.timeline_search_selected_count)} ${selectedIds.size}"
                } else {
                    "${stringResource(R.string.timeline_search_results_count)} ${state.displayedPhotoCount}"
                },
                color = SysaTraColors.textSecondary,
                modifier = Modifier.weight(1f),
            )
            if (isSelectionMode.value) {
                TextButton(
                    onClick = { exitSelectionMode(isSelectionMode, selectedOrder) },
                    content = ComposableSingletonsTimelineSearchScreenKt.cancelButtonText,
                )
            } else if (state.displayedPhotoCount > 0) {
                TextButton(
                    onClick = { isSelectionMode.value = true },
                    content = ComposableSingletonsTimelineSearchScreenKt.selectButtonText,
                )
            }
        }
        FlowRow(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every filter token is always listed, and a chip shows as selected when the token is
            // in activeFilterTokens.
            TimelineSearchFilterToken.entries.forEach { token ->
                FilterChip(
                    selected = token in state.activeFilterTokens,
                    onClick = { onToggleFilter(token) },
                    label = { Text(stringResource(token.titleRes())) },
                )
            }
        }
        if (state.isClipAugmenting) {
            Text(
                text = stringResource(R.string.timeline_search_clip_augmenting),
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        val result = state.result
        // A null result falls through to the grid, while a result with no records shows the mapped
        // reason and returns from the Column, so the grid is skipped.
        if (result != null && result.records.isEmpty()) {
            Text(
                text = stringResource(emptyReasonRes(result.emptyReason)),
                color = SysaTraColors.textSecondary,
                modifier = Modifier.padding(16.dp),
            )
            return@Column
        }
        // Rebuilt whenever the picked set changes, so the toggle always checks membership against
        // the current selection.
        val toggle = remember(selectedIds) { ToggleSelectedAction(selectedIds, selectedOrder) }
        SectionedPhotoGrid(
            sections = state.sections.toPhotoGridSections(),
            onPhotoClick = { cell -> if (isSelectionMode.value) toggle(cell.id) else onOpenPhoto(cell.id) },
            isSelecting = isSelectionMode.value,
            selectedIds = selectedIds,
            onPhotoLongClick = { cell ->
                isSelectionMode.value = true
                toggle(cell.id)
            },
            onPhotoSelectToggle = { cell -> toggle(cell.id) },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * The when has no else, so adding a new empty reason makes this fail to compile until it is
 * mapped; NONE and NO_RESULTS share the generic no-results text.
 */
private fun emptyReasonRes(reason: TimelineSearchEmptyReason): Int = when (reason) {
    TimelineSearchEmptyReason.NATURAL_LANGUAGE_UNAVAILABLE -> R.string.timeline_search_nl_soon
    TimelineSearchEmptyReason.CLIP_SEMANTIC_UNAVAILABLE -> R.string.timeline_search_clip_unavailable
    TimelineSearchEmptyReason.CONTENT_NO_MATCH -> R.string.timeline_search_content_no_match
    TimelineSearchEmptyReason.CONTENT_UNSUPPORTED -> R.string.timeline_search_content_unsupported
    TimelineSearchEmptyReason.NONE,
    TimelineSearchEmptyReason.NO_RESULTS,
    -> R.string.timeline_search_no_results
}
