/*
 * Renders the people home and sends every user action to PeopleViewModel, whose uiState decides
 * what is shown. When uiState holds a triage cluster, UnnamedTriageScreen replaces the home view.
 * Otherwise a Scaffold shows merge suggestions, the named people, the unnamed clusters (which can
 * be dragged after a long press onto a named person) and family-shared people. Sheets and dialogs
 * are composed over either view whenever their uiState flag or id is set, and each one reports
 * back through a model method. Drag state is split: cell bounds and the pointer position live in
 * this composition, while the drop target id lives in the model.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.shared.FamilySharedPersonEntry
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.MergeType
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sysatra.feature.timeline.TimelinePhotoViewerScreen

/**
 * People home: named people, people still to name and the sheets that name, merge, hide and
 * restore them. [namingClusterId] opens the naming sheet for that cluster once it is loaded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeopleScreen(
    namingClusterId: String?,
    onNavigateBack: () -> Unit,
    onOpenPerson: (displayName: String) -> Unit,
    onOpenFaceReview: () -> Unit,
    modifier: Modifier = Modifier,
    model: PeopleViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // uiState changes are observed only while the screen is visible.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // One remembered host serves both toasts and undo notices. showSnackbar suspends until its
    // snackbar goes away, so a second message waits for the first.
    val snackbarHostState = remember { SnackbarHostState() }
    val clusters = uiState.clusters

    // The Unit key makes these loads run once when the screen enters composition, not on every
    // recomposition. A configuration change rebuilds the composition and runs them again.
    LaunchedEffect(Unit) {
        model.loadMergeSuggestions()
        model.refreshFamilySharedPeople()
    }
    // The intent's cluster is opened once the clusters hold it.
    var namingIntentHandled by remember(namingClusterId) { mutableStateOf(false) }
    // The clusters key re-runs this check each time the clusters change, so a naming intent that
    // arrives before its cluster has loaded waits for it. The flag resets only when
    // namingClusterId changes, so the sheet opens at most once per id, even if the user dismisses
    // it and the clusters reload.
    LaunchedEffect(namingClusterId, clusters) {
        if (namingClusterId != null && !namingIntentHandled && model.findCluster(namingClusterId) != null) {
            namingIntentHandled = true
            model.openNaming(namingClusterId)
        }
    }

    // The text is resolved during composition, so the effect restarts only when the text changes.
    // The toast is cleared only after showSnackbar returns, that is, after the snackbar times out
    // or is dismissed.
    val toastText = uiState.toast?.let { peopleToastText(it) }
    LaunchedEffect(toastText) {
        if (toastText != null) {
            snackbarHostState.showSnackbar(toastText)
            model.clearToast()
        }
    }
    val undo = uiState.undoState
    val undoText = undo?.let { peopleUndoText(it.notice) }
    // Resolved here because stringResource is composable and cannot be called inside the effect's
    // coroutine.
    val undoLabel = stringResource(R.string.people_undo)
    // The effect is keyed on the undo state itself. A new undo state cancels the running
    // coroutine, which takes down the old snackbar, and in that case neither undoLastAction nor
    // clearUndo runs for the old notice.
    LaunchedEffect(undo) {
        if (undo != null && undoText != null) {
            val result = snackbarHostState.showSnackbar(undoText, actionLabel = undoLabel)
            // Tapping the action undoes the last action. A timeout or a swipe instead discards the
            // undo through clearUndo.
            if (result == SnackbarResult.ActionPerformed) model.undoLastAction() else model.clearUndo()
        }
    }

    // Holds the long-pressed group whose action dialog is open. It uses plain remember, so the
    // open dialog does not survive a configuration change.
    var menuGroup by remember { mutableStateOf<NamedGroup?>(null) }
    val triageClusterId = uiState.triageClusterId
    // Triage replaces the entire home view, including the top bar, while the sheets and dialogs
    // further down still compose over either branch.
    if (triageClusterId != null) {
        // Both merge callbacks open the picker for the whole cluster found by id, and nothing
        // happens if findCluster returns null. The count-based callbacks pass the triage cluster
        // id with the count reported by the triage screen.
        UnnamedTriageScreen(
            clusterId = triageClusterId,
            namedGroups = clusters.namedGroups,
            triagePhotos = uiState.triagePhotos,
            isLoading = uiState.triagePhotosLoading,
            onNavigateBack = model::dismissTriage,
            onNamePerson = { model.openNaming(triageClusterId) },
            onMergeIntoExisting = { model.findCluster(triageClusterId)?.let(model::openMergePickerForCluster) },
            onStashSelected = { count -> model.stashTriageSelection(triageClusterId, count) },
            onNewPersonFromSelected = { count -> model.splitTriageSelection(triageClusterId, count) },
            onMergeSelected = { model.findCluster(triageClusterId)?.let(model::openMergePickerForCluster) },
            onPhotoClick = model::openTriagePhoto,
            modifier = modifier,
        )
    } else {
        // The onDragEnd passed below merges into the named group whose id equals
        // dropTargetGroupId, or cancels if none matches. Because uiState is a delegated state, the
        // lambda reads the current drop target at call time, even when a gesture captured an older
        // copy of the lambda.
        Scaffold(
            modifier = modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.people_title), fontWeight = FontWeight.SemiBold) },
                    navigationIcon = {
                        IconButton(onClick = onNavigateBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.people_cd_back))
                        }
                    },
                    actions = {
                        IconButton(onClick = onOpenFaceReview) {
                            Icon(Icons.Outlined.Face, contentDescription = stringResource(R.string.people_review_faces))
                        }
                        IconButton(onClick = model::openHiddenSheet) {
                            Icon(Icons.Outlined.VisibilityOff, contentDescription = stringResource(R.string.people_hidden_people))
                        }
                        if (uiState.familySharedPeople.isNotEmpty() || uiState.dismissedFamilySharedPeople.isNotEmpty()) {
                            // The family list button appears while there are active or dismissed
                            // family-shared people. This keeps the hidden entries reachable after
                            // every active one has been hidden.
                            IconButton(onClick = model::openDismissedFamilySharedSheet) {
                                Icon(Icons.Outlined.People, contentDescription = stringResource(R.string.people_family_hide_list))
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = SysaTraColors.background,
        ) { padding ->
            PeopleHomeContent(
                uiState = uiState,
                onOpenPerson = onOpenPerson,
                onOpenCluster = { model.openNaming(it.clusterId) },
                onMergeSuggestion = model::acceptMergeSuggestion,
                onDismissSuggestion = model::dismissMergeSuggestion,
                onMarkAllSeen = model::markAllSeen,
                onRenameFamilyShared = model::openFamilySharedRename,
                onDismissFamilyShared = model::dismissFamilySharedPerson,
                onLongPressGroup = { group ->
                    model.loadPreviewFaces(group.displayName, group.clusterIds)
                    menuGroup = group
                },
                onDragStart = model::startDragMerge,
                onDropTargetChange = model::updateDropTarget,
                onDragEnd = {
                    uiState.clusters.namedGroups.firstOrNull { it.id == uiState.dropTargetGroupId }
                        ?.let(model::completeDragMerge) ?: model.cancelDragMerge()
                },
                modifier = Modifier.padding(padding),
            )
        }
    }

    // The naming sheet shows only when the id resolves to a loaded cluster. An id whose cluster is
    // gone leaves namingClusterId set but shows nothing.
    uiState.namingClusterId?.let { model.findCluster(it) }?.let { cluster ->
        PersonNamingSheet(
            cluster = cluster,
            selectionMode = false,
            suggestions = uiState.findMoreSuggestions,
            selectedIds = uiState.selectedFindMoreIds,
            onSuggestionClick = model::toggleFindMoreSuggestion,
            onDismiss = model::dismissNaming,
            onSave = { name, markAsMe -> model.saveName(name, markAsMe) },
            onIgnore = model::ignoreNamingCluster,
            onMergeIntoExisting = { model.openMergePickerForCluster(cluster) },
            onReviewPhotos = { model.openTriage(cluster.clusterId) },
        )
    }
    // Only the presence of mergePickerSource is checked here. The picker lists every named group,
    // and mergeInto receives just the chosen group.
    if (uiState.mergePickerSource != null) {
        MergePickerSheet(
            namedGroups = clusters.namedGroups,
            onDismiss = model::dismissMergePicker,
            onSelect = model::mergeInto,
        )
    }
    // The hidden people sheet is shown while showHiddenSheet is true. Restoring a person goes to
    // unhideCluster, and closing goes to dismissHiddenSheet.
    if (uiState.showHiddenSheet) {
        HiddenPeopleSheet(
            hiddenPeople = uiState.hiddenPeople,
            onRestore = model::unhideCluster,
            onDismiss = model::dismissHiddenSheet,
        )
    }
    // Lists dismissed family-shared people so they can be shown again; closing clears the flag
    // through the model.
    if (uiState.showDismissedFamilySharedSheet) {
        DismissedFamilySharedSheet(
            people = uiState.dismissedFamilySharedPeople,
            onUnhide = model::undismissFamilySharedPerson,
            onDismiss = model::dismissDismissedFamilySharedSheet,
        )
    }
    // The dialog stays open while a rename id is set. The text field is fully controlled by
    // familySharedRenameDraft, so each keystroke goes through updateFamilySharedRenameDraft before
    // it appears.
    if (uiState.familySharedRenameId != null) {
        AlertDialog(
            onDismissRequest = model::dismissFamilySharedRename,
            title = { Text(stringResource(R.string.people_family_rename_local)) },
            text = {
                OutlinedTextField(
                    value = uiState.familySharedRenameDraft,
                    onValueChange = model::updateFamilySharedRenameDraft,
                    placeholder = { Text(stringResource(R.string.people_family_rename_placeholder)) },
                    singleLine = true,
                )
            },
            confirmButton = { TextButton(onClick = model::confirmFamilySharedRename) { Text(stringResource(R.string.people_save)) } },
            dismissButton = { TextButton(onClick = model::dismissFamilySharedRename) { Text(stringResource(R.string.people_cancel)) } },
        )
    }
    // Long-press previews are looked up by display name. Until they load, or if none exist,
    // fallbackPreviewFace builds a preview from the representative photo and face box. onToggleMe
    // passes the negation of the current isMe value.
    menuGroup?.let { group ->
        PeopleGroupActionsDialog(
            group = group,
            previewFaces = uiState.longPressPreviews[group.displayName]
                ?: fallbackPreviewFace(group.representativeUri, group.representativeFaceBox),
            isMe = model.isMe(group),
            onToggleMe = { model.toggleMe(group, !model.isMe(group)) },
            onMergeInto = { model.openMergePickerForGroup(group) },
            onDeleteName = { model.deleteName(group) },
            onHide = { model.hideNamedGroup(group) },
            onDismiss = { menuGroup = null },
        )
    }
    // usePlatformDefaultWidth = false lets the photo viewer use the full screen width instead of
    // the platform's default dialog width.
    uiState.photoViewer?.let { viewer ->
        Dialog(onDismissRequest = model::dismissPhotoViewer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            TimelinePhotoViewerScreen(
                photos = viewer.photos.toTimelinePhotos(),
                initialPhotoId = viewer.initialPhotoId,
                onDismiss = model::dismissPhotoViewer,
            )
        }
    }
    // The drag-to-merge hint dialog shows while showDragMergeHint is true; its button and outside
    // taps both call dismissDragMergeHint.
    if (uiState.showDragMergeHint) {
        PeopleDragMergeHintOverlay(onDismiss = model::dismissDragMergeHint)
    }
}

/**
 * Lays out the home list and owns the drag geometry. Named cells record their bounds in root
 * coordinates into namedBounds, and unnamed cells track the pointer in the same coordinates. On
 * every drag move, the id of the first named cell whose bounds contain the pointer, or null, is
 * reported through onDropTargetChange. What a drop means is left to the caller's onDragEnd.
 */
@Composable
private fun PeopleHomeContent(
    uiState: PeopleUiState,
    onOpenPerson: (String) -> Unit,
    onOpenCluster: (PersonClusterItem) -> Unit,
    onMergeSuggestion: (com.sysatra.core.model.MergeSuggestionDto) -> Unit,
    onDismissSuggestion: (com.sysatra.core.model.MergeSuggestionDto) -> Unit,
    onMarkAllSeen: () -> Unit,
    onRenameFamilyShared: (FamilySharedPersonEntry) -> Unit,
    onDismissFamilyShared: (String) -> Unit,
    onLongPressGroup: (NamedGroup) -> Unit,
    onDragStart: (String) -> Unit,
    onDropTargetChange: (String?) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val clusters = uiState.clusters
    // Window bounds of the named cells, the drop targets of a dragged unnamed cluster.
    val namedBounds = remember { mutableStateMapOf<String, Rect>() }
    // Removes the bounds of groups that are no longer listed, so a removed person cannot stay a
    // drop target. The keys are copied to a list first, so entries are not removed while the map
    // is being iterated.
    LaunchedEffect(clusters.namedGroups) {
        val ids = clusters.namedGroups.map { it.id }.toSet()
        namedBounds.keys.toList().forEach { if (it !in ids) namedBounds.remove(it) }
    }
    // The spinner replaces the list only on a load with nothing to show yet. A reload with data
    // already present keeps the list on screen.
    if (clusters.isLoading && clusters.namedGroups.isEmpty() && clusters.unnamed.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A failed load only adds an error title at the top; any data already in clusters still
        // renders below it.
        if (clusters.loadFailed) {
            item { PeopleSectionTitle(stringResource(R.string.people_error_load_failed)) }
        }
        // The suggestions card is always added to the list, even when the suggestion list is
        // empty.
        item {
            PersonMergeSuggestionsCard(
                suggestions = uiState.mergeSuggestions,
                inFlightIds = uiState.mergeInFlightIds,
                onMerge = onMergeSuggestion,
                onDismiss = onDismissSuggestion,
            )
        }
        // The mark-all-seen link appears only when at least one group has an unseen count above
        // zero.
        if (uiState.unseenCounts.values.any { it > 0 }) {
            item {
                Text(
                    text = stringResource(R.string.people_unseen_mark_all_seen),
                    modifier = Modifier.clickable(onClick = onMarkAllSeen).padding(horizontal = 16.dp, vertical = 4.dp),
                    color = SysaTraColors.primary,
                )
            }
        }
        if (clusters.namedGroups.isNotEmpty()) {
            item {
                // Each named cell writes its bounds into namedBounds on every layout pass, keyed
                // by group id, so the latest position overwrites the previous one.
                NamedGroupsGridInternal(clusters.namedGroups, Modifier.padding(horizontal = 16.dp)) { group ->
                    PeoplePersonCell(
                        name = group.displayName,
                        uri = group.representativeUri,
                        faceBox = group.representativeFaceBox,
                        unseenCount = uiState.unseenCounts[group.id] ?: 0,
                        onClick = { onOpenPerson(group.displayName) },
                        onLongClick = { onLongPressGroup(group) },
                        modifier = Modifier
                            .onGloballyPositioned { namedBounds[group.id] = it.boundsInRoot() }
                            .then(
                                if (uiState.dropTargetGroupId == group.id) {
                                    // A 2dp primary border marks the cell that the model reports
                                    // as the current drop target.
                                    Modifier.border(2.dp, SysaTraColors.primary, RoundedCornerShape(8.dp))
                                } else {
                                    Modifier
                                },
                            ),
                    )
                }
            }
        }
        if (clusters.unnamed.isNotEmpty()) {
            item { PeopleSectionTitle(stringResource(R.string.people_section_pending_naming)) }
            // Unnamed cells have no long-click action, so a long press is left to the drag
            // detector, which starts a drag-to-merge.
            item {
                PeopleThreeColumnGridInternal(clusters.unnamed, Modifier.padding(horizontal = 16.dp)) { cluster ->
                    var origin by remember { mutableStateOf(Offset.Zero) }
                    // origin is the cell's top-left in root coordinates, and pointer is the drag
                    // position in the same space. For example, a cell at (40, 600) long-pressed at
                    // (20, 30) starts the pointer at (60, 630), and a drag of (0, -200) moves it
                    // to (60, 430).
                    var pointer by remember { mutableStateOf(Offset.Zero) }
                    PeoplePersonCell(
                        name = stringResource(R.string.people_name_action),
                        uri = cluster.representativeUri,
                        faceBox = cluster.representativeFaceBox,
                        unseenCount = 0,
                        onClick = { onOpenCluster(cluster) },
                        modifier = Modifier
                            .onGloballyPositioned { origin = it.boundsInRoot().topLeft }
                            .pointerInput(cluster.clusterId) {
                                // The gesture is keyed only by clusterId, so it keeps the lambdas
                                // from the composition that created it. They still see current
                                // values because origin, pointer and namedBounds are state objects
                                // read at call time. Each move is consumed so other pointer
                                // handlers ignore it. End and cancel both call onDragEnd, so the
                                // outcome depends only on the drop target at that moment.
                                detectDragGesturesAfterLongPress(
                                    onDragStart = { start ->
                                        pointer = origin + start
                                        onDragStart(cluster.clusterId)
                                    },
                                    onDrag = { change, amount ->
                                        change.consume()
                                        pointer += amount
                                        onDropTargetChange(namedBounds.entries.firstOrNull { it.value.contains(pointer) }?.key)
                                    },
                                    onDragEnd = onDragEnd,
                                    onDragCancel = onDragEnd,
                                )
                            },
                    )
                }
            }
        }
        if (uiState.familySharedPeople.isNotEmpty()) {
            item { PeopleSectionTitle(stringResource(R.string.people_section_family_shared)) }
            // Each key is the person id with a "family-" prefix; two entries with the same
            // personId would make the list throw on duplicate keys.
            items(uiState.familySharedPeople, key = { "family-" + it.personId }) { entry ->
                FamilySharedPersonRow(
                    entry = entry,
                    onRename = { onRenameFamilyShared(entry) },
                    onDismiss = { onDismissFamilyShared(entry.personId) },
                )
            }
        }
    }
}

/**
 * One family-shared person with rename and hide buttons. The name column takes the remaining
 * width, which keeps the buttons at the row's end.
 */
@Composable
private fun FamilySharedPersonRow(entry: FamilySharedPersonEntry, onRename: () -> Unit, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(entry.displayName, color = SysaTraColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
            Text(familySharedSubtitleText(entry), color = SysaTraColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onRename) { Text(stringResource(R.string.people_rename)) }
        TextButton(onClick = onDismiss) { Text(stringResource(R.string.people_family_hide)) }
    }
}

/**
 * A section heading in the secondary text colour, padded to line up with the 16dp margin of the
 * grids.
 */
@Composable
private fun PeopleSectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        color = SysaTraColors.textSecondary,
    )
}

/**
 * When onLongClick is null, combinedClickable does not handle long presses, which leaves them to
 * the drag detector the unnamed cells add through modifier. The caller's modifier comes first, so
 * the recorded bounds cover the full-width cell.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PeoplePersonCell(
    name: String,
    uri: String?,
    faceBox: com.sysatra.core.database.NormalizedFaceBox?,
    unseenCount: Int,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box {
            FaceCropAvatar(imageUri = uri, boundingBox = faceBox, size = 88.dp, name = name)
            // The badge appears only for a positive count and sits at the top-end corner over the
            // avatar.
            if (unseenCount > 0) {
                PersonUnseenCountBadge(count = unseenCount, modifier = Modifier.align(Alignment.TopEnd))
            }
        }
        Text(
            text = name,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Long press on a named person: a preview of their faces and the actions on the whole person. */
@Composable
private fun PeopleGroupActionsDialog(
    group: NamedGroup,
    previewFaces: List<PersonPreviewFace>,
    isMe: Boolean,
    onToggleMe: () -> Unit,
    onMergeInto: () -> Unit,
    onDeleteName: () -> Unit,
    onHide: () -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.padding(8.dp).background(SysaTraColors.surface, RoundedCornerShape(12.dp)),
        ) {
            PeopleLongPressPreview(faces = previewFaces, caption = group.displayName)
            // Each row calls onDismiss before its action, so the dialog closes and menuGroup is
            // cleared before the action opens anything else, such as the merge picker.
            PeopleOverflowMenuItem(stringResource(R.string.people_mark_as_me), onClick = { onDismiss(); onToggleMe() }, Icons.Outlined.Person, selected = isMe)
            PeopleOverflowMenuItem(stringResource(R.string.people_merge_into_other), onClick = { onDismiss(); onMergeInto() }, Icons.Outlined.MergeType)
            PeopleOverflowMenuItem(stringResource(R.string.people_delete_name), onClick = { onDismiss(); onDeleteName() }, Icons.Outlined.PersonOff)
            PeopleOverflowMenuItem(stringResource(R.string.people_hide_this_group), onClick = { onDismiss(); onHide() }, Icons.Outlined.VisibilityOff)
        }
    }
}
