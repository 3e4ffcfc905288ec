package com.sysatra.feature.wishlist

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sysatra.feature.wishlist.domain.WishlistQuotaManage
import java.util.Locale
import java.util.TimeZone

/**
 * Full-screen picker that builds a wishlist from footprints. The page is a Dialog, so it gets its
 * own window. The pinned recent card, the review editor and the quota prompt below it are drawn in
 * the host window, beneath that dialog.
 */
@Composable
fun WishlistFromFootprintPage(
    pathWithTgid: String,
    onNavigateBack: () -> Unit,
    onManageQuota: (WishlistQuotaManage) -> Unit,
    profileDisplayName: String?,
    viewModelFactory: ViewModelProvider.Factory,
    modifier: Modifier = Modifier,
) {
    // The view model is scoped to the nearest ViewModelStoreOwner. The factory is used only when
    // no instance exists yet, so a new factory on recomposition does not replace the model.
    val model: WishlistFromFootprintViewModel = viewModel(factory = viewModelFactory)

    // Keyed on the path, so the model reloads only when the caller passes a different path, not on
    // every recomposition.
    LaunchedEffect(pathWithTgid) {
        model.load(pathWithTgid)
    }
    
    val state by model.state.collectAsStateWithLifecycle()

    LaunchedEffect(state.isAuthenticated, state.hasLoadedSession, state.currentPathWithTgid) {
        val path = state.currentPathWithTgid
        if (!state.hasLoadedSession || path.isNullOrBlank()) {
            return@LaunchedEffect
        }
    }

    LaunchedEffect(state.isAuthenticated, state.navigateToWishlistEditor) {
        if (state.isAuthenticated) {
            model.consumeWishlistNavigation()
        }
    }

    LaunchedEffect(state.isAuthenticated, state.navigateToLogin) {
        if (!state.isAuthenticated && state.navigateToLogin) {
            model.consumeLoginNavigation()
        }
    }

    // Back press cannot close the page while a swipe is armed, and a tap outside never closes it.
    // Every other dismiss request goes straight to onNavigateBack.
    Dialog(
        onDismissRequest = onNavigateBack,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
            dismissOnBackPress = !state.swipeArmed,
            dismissOnClickOutside = false,
        ),
    ) {
	    Scaffold(
	        modifier = modifier,
	        containerColor = MaterialTheme.colorScheme.surface,
	        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_title))
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_back),
                        )
                    }
                },
                actions = {
                    if (state.selected.isNotEmpty()) {
                        TextButton(onClick = { model.clearSelection() }) {
                            Text(stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_clear))
                        }
                    }
                },
	            )
            },
        ) { padding ->
	        Box(
	            modifier = Modifier
	                .fillMaxSize()
	                .padding(padding),
	        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize(),
            ) {
                WishlistFootprintPick(
                    state = state,
                    model = model,
                    profileDisplayName = profileDisplayName,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                )
            }

            // While a swipe is armed, this scrim covers the page and takes every pointer event.
            // Nothing underneath can be tapped or scrolled until swipeArmed clears.
            if (state.swipeArmed) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(org.sysatra.core.ui.theme.ScrimSemiTransparent)
                        .pointerInput(Unit) {
                            // The loop has no exit. The pointerInput coroutine is cancelled when
                            // the scrim leaves composition, which is the only way it stops.
                            awaitPointerEventScope {
                                while (true) {
                                    val change = awaitPointerEvent().changes.first()
                                    change.consume()
                                }
                            }
                        },
                )
            }

        }
        }
    }

    // Pinned recent footprints card (under the dialog).
    AnimatedVisibility(
        visible = state.pinnedRecentVisible,
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 72.dp, start = 12.dp, end = 12.dp),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // A swipe past 80.dp completes the archive. Drag start, return to rest and completion are
        // each forwarded to the model, and completion asks for the card to be hidden permanently.
        org.sysatra.core.ui.swipe.SwipeToArchiveBox(
            archiveThreshold = 80.dp,
            modifier = Modifier.fillMaxSize(),
            onSwipeFullyLeftStart = { model.onPinnedRecentDragStart() },
            onSwipeFullyLeftCancel = { model.onPinnedRecentDragResetToOriginal() },
            onArchiveCompleted = { model.requestHidePinnedRecentPermanently() },
        ) {
            WishlistFootprintCard(
                padding = 0.dp,
                modifier = Modifier.fillMaxSize(),
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_recent_title),
                        style = AppTypography.SectionTitle,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Iterates over a snapshot list. The key ties each row's composition to
                    // folder.path, so row state follows its entry when the list reorders.
                    state.loadedRecent.toList().forEach { folder ->
                        key(folder.path) {
                            // Expansion is tracked by folderPath, not by path. All entries sharing
                            // a folderPath expand or collapse together.
                            val expanded = state.expandedFolderPaths.contains(folder.folderPath)
                            // hasChildren is true when more than one loaded entry shares this
                            // folderPath. For example, three entries in the same folder each
                            // report children, while a lone entry does not.
                            FolderTreeItem(
                                node = FolderTreeNode(
                                    folder = folder,
                                    depth = 0,
                                    hasChildren = state.loadedRecent.count { it.folderPath == folder.folderPath } > 1,
                                    isExpanded = expanded,
                                ),
                                isLoading = false,
                                onToggle = { _ -> model.toggleFolder(folder.folderPath) },
                                content = { FolderRow(node = it) },
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    TextButton(
                        onClick = { model.togglePinnedRecent() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_recent_close))
                    }
                }
            }
        }
    }

    // Pinned review editor card (still under the dialog).
    if (state.pinnedReviewVisible) {
        // The index can be null or stale after pinnedReviewItems shrinks. In that case nothing is
        // drawn, even though pinnedReviewVisible is true.
        val index = state.pinnedReviewIndexInSession
        if (index != null && index in state.pinnedReviewItems.indices) {
            val item = state.pinnedReviewItems[index]
            // This scrim swallows all touches, so the page underneath stays inert while the review
            // card is shown.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(org.sysatra.core.ui.theme.ScrimSemiTransparent)
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                val change = awaitPointerEvent().changes.first()
                                change.consume()
                            }
                        }
                    },
            ) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(org.sysatra.core.ui.theme.DragBackgroundTransparent),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Selecting a project passes on only its projectName. The executor toggle
                        // uses the same model call as the page's own dropdown.
                        WishlistFromFootprintReviewPage(
                            item = item,
                            taskExecutorNameOptions = state.taskExecutorNameOptions,
                            projectNameOptions = state.projectNameOptions,
                            selectedTaskExecutorName = state.taskExecutorNameValue,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                                    shape = RoundedCornerShape(24.dp),
                                )
                                .padding(12.dp),
                            onSelectProject = { model.setProjectName(it.projectName) },
                            onToggleTaskExecutor = { model.toggleTaskExecutorName(it) },
                            onCancel = { model.cancelPinnedReview() },
                        )

                        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
                            TextButton(onClick = { model.showPinnedReviewPrevious() }) {
                                Text(stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_review_prev))
                            }
                            Spacer(Modifier.weight(1f))
                            TextButton(onClick = { model.showPinnedReviewNext() }) {
                                Text(stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_review_next))
                            }
                        }
                    }
                }
            }
        }
    }

    // Each way out of the prompt clears the quota first. Manage then hands the choice to the
    // caller, and Back then leaves the page. A plain dismiss (outside tap or back) calls
    // dismissPinnedQuotaPrompt instead and leaves the quota as it is.
    if (state.pinnedQuotaPromptVisible) {
        val quota = state.pinnedQuota
        AlertDialog(
            onDismissRequest = { model.dismissPinnedQuotaPrompt() },
            title = { Text(stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_quota_title)) },
            text = {
                Column {
                    Text(stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_quota_message))
                    WishlistQuotaManagePanel(
                        quota = quota,
                        onManage = { manage ->
                            model.clearQuota()
                            onManageQuota(manage)
                        },
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = model::clearQuota) {
                    Text(stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_quota_button))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    model.clearQuota()
                    onNavigateBack()
                }) {
                    Text(stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_back))
                }
            },
        )
    }
}

/**
 * Body of the picker: a scrollable column of cards, plus a bottom bar that appears once anything
 * is selected.
 */
@Composable
private fun WishlistFootprintPick(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    profileDisplayName: String?,
    modifier: Modifier = Modifier,
) {
    // Compares only the language code, so every "zh" locale counts, whatever its region or script.
    val isZh = Locale.getDefault().language == "zh"

    // Captured once for the life of this composable. The time zone offset handed to the date
    // picker is taken at this instant.
    val today = remember { System.currentTimeMillis() }
    var datePick by remember { mutableStateOf<WishlistFootprintDateField?>(null) }
    var captureCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }

    Column(
        modifier = modifier.fillMaxSize(),
    ) {
            // weight(1f) lets the form take the height left over after the bottom bar. Scrolling
            // is turned off while a swipe is armed.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(
                        rememberScrollState(),
                        enabled = !state.swipeArmed,
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Project and executor name
                WishlistFootprintCard {
                    Text(
                        text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_project_name_label),
                        style = AppTypography.SectionTitle,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_project_name_subtitle),
                        style = AppTypography.BodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    WishlistAsyncTextPickerField(
                        value = state.projectNameDraft,
                        options = state.projectNameOptions,
                        onValueChange = { model.setProjectName(it) },
                        onFetchOptions = { prefix -> model.fetchProjectSuggestions(prefix) },
                        hint = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_hint),
                        enabled = true,
                        modifier = Modifier.fillMaxWidth(),
                        onClear = { model.setProjectName("") },
                    )

                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_task_executor_label),
                        style = AppTypography.SectionTitle,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_task_executor_multi_label),
                        style = AppTypography.Meta,
                    )
                    Spacer(Modifier.height(10.dp))
                    WishlistFootprintDropdownField(
                        title = estimateExecutorLabel(state.taskExecutorNameValue),
                        options = state.taskExecutorNameOptions,
                        selectedValue = state.taskExecutorNameValue,
                        onSelected = { model.toggleTaskExecutorName(it) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // Time range
                WishlistFootprintCard {
                    // Local to this card, whereas datePick lives in the enclosing composable. The
                    // two picker dialogs are tracked independently.
                    var timePick by remember { mutableStateOf<TimeField?>(null) }

                    Text(
                        text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_time_title),
                        style = AppTypography.SectionTitle,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_time_subtitle),
                        style = AppTypography.BodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_time_use_constant_label),
                            style = AppTypography.BodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(8.dp))
                        Switch(
                            checked = state.useConstantTimeRange,
                            onCheckedChange = { model.setUseConstantTimeRange(it) },
                        )
                    }

                    Spacer(Modifier.height(12.dp))
                    WishlistFootprintTimeRow(
                        label = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_from),
                        isoDate = state.dayStartIsoUtc,
                        isoTime = state.timeFromText,
                        enabled = !state.useConstantTimeRange,
                        onOpenDate = { datePick = WishlistFootprintDateField.From },
                        onOpenTime = { timePick = TimeField.From },
                    )

                    Spacer(Modifier.height(12.dp))
                    WishlistFootprintTimeRow(
                        label = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_to),
                        isoDate = state.dayEndIsoUtc,
                        isoTime = state.timeToText,
                        enabled = !state.useConstantTimeRange,
                        onOpenDate = { datePick = WishlistFootprintDateField.To },
                        onOpenTime = { timePick = TimeField.To },
                    )

                    // Copied to a local val so the when branches below can smart-cast it.
                    val pick = datePick
                    if (pick != null) {
                        val rawText = when (pick) {
                            WishlistFootprintDateField.From -> state.dayStartIsoUtc
                            WishlistFootprintDateField.To -> state.dayEndIsoUtc
                        }

                        // Only the part before "T" seeds the date picker. For example,
                        // "yyyy-MM-ddTHH:mm" gives "yyyy-MM-dd". Text with no "T" is used whole.
                        val normalized = WishlistTimeTextRules.normalizeDatetimeText(rawText)
                        val initialDate = normalized
                            .substringBefore("T")
                            .ifBlank {
                                // An empty date part throws during composition rather than opening
                                // the picker with a guess.
                                throw IllegalArgumentException("WishlistFromFootprint: invalid date text '${rawText}'")
                            }

                        val title = when (pick) {
                            WishlistFootprintDateField.From -> stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_date_title_from)
                            WishlistFootprintDateField.To -> stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_date_title_to)
                        }

                        // Only the date portion of the existing text is replaced and its time is
                        // kept. Setting From goes through setDayStartIsoUtcAndAdjustDayEnd, while
                        // setting To only sets the end. The picker is closed afterwards.
                        fun pickDate(raw: Long) {
                            val isoDate = org.sysatra.core.ui.render.MillisToIsoDate(raw)
                            val nextIso = when (pick) {
                                WishlistFootprintDateField.From -> WishlistTimeTextRules.withDatetimeTextDate(state.dayStartIsoUtc, isoDate)
                                WishlistFootprintDateField.To -> WishlistTimeTextRules.withDatetimeTextDate(state.dayEndIsoUtc, isoDate)
                            }

                            when (pick) {
                                WishlistFootprintDateField.From -> model.setDayStartIsoUtcAndAdjustDayEnd(nextIso)
                                WishlistFootprintDateField.To -> model.setDayEndIsoUtc(nextIso)
                            }

                            datePick = null
                        }

                        DatePickerDialog(
                            initialIsoDate = initialDate,
                            title = title,
                            isZh = isZh,
                            timeZoneOffsetMillis = TimeZone.getDefault().getOffset(today),
                            fixedYearRange = null,
                            onSelectedDateMillis = { millis -> pickDate(millis) },
                            onDismiss = { datePick = null },
                            rememberKey = pick,
                        )
                    }

                    val timeField = timePick
                    if (timeField != null) {
                        val timeText = when (timeField) {
                            TimeField.From -> state.timeFromText
                            TimeField.To -> state.timeToText
                        }

                        // If the text has no "T", both substringBefore and substringAfter return
                        // the whole text, so date and time each hold the full string.
                        val date = timeText.substringBefore("T")
                        val time = timeText.substringAfter("T")

                        val parts = time.split(":")
                        // Missing or non-numeric hour or minute parts fall back to 0. For example,
                        // "...T9:5" opens at 9:05, and "...T" opens at 00:00.
                        val hh = parts.getOrNull(0)?.toIntOrNull() ?: 0
                        val mm = parts.getOrNull(1)?.toIntOrNull() ?: 0

                        val title = when (timeField) {
                            TimeField.From -> stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_time_title_from)
                            TimeField.To -> stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_time_title_to)
                        }

                        TimePickerDialog(
                            initialHour = hh,
                            initialMinute = mm,
                            title = title,
                            isZh = isZh,
                            onDismiss = { timePick = null },
                            onSelectedHourMinute = { selectedHour, selectedMinute ->
                                val nextTimeText = "$date" + "T" + "%02d:%02d".format(selectedHour, selectedMinute)

                                when (timeField) {
                                    TimeField.From -> model.setTimeFromText(nextTimeText)
                                    TimeField.To -> model.setTimeToText(nextTimeText)
                                }

                                timePick = null
                            },
                            rememberKey = timeField,
                        )
                    }
                }

                // Display name and region
                WishlistFootprintCard {
                    Text(
                        text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_display_name_label),
                        style = AppTypography.SectionTitle,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_display_name_subtitle),
                        style = AppTypography.BodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_display_name_use_profile),
                            style = AppTypography.BodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(8.dp))
                        Switch(
                            checked = state.useProfileDisplayName,
                            onCheckedChange = { model.setUseProfileDisplayName(it) },
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Editing is disabled while the profile name is in use. The placeholder shows
                    // the profile name when there is one, or the generic text otherwise.
                    OutlinedTextField(
                        value = state.displayNameDraft,
                        onValueChange = { model.setDisplayName(it) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        enabled = !state.useProfileDisplayName,
                        placeholder = { Text(profileDisplayName ?: stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_display_name_placeholder)) },
                        trailingIcon = {
                            IconButton(onClick = { model.clearDisplayName() }) {
                                Icon(
                                    imageVector = Icons.Outlined.Close,
                                    contentDescription = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_hint),
                                )
                            }
                        },
                    )

                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_region_title),
                        style = AppTypography.SectionTitle,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_region_subtitle),
                        style = AppTypography.BodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    WishlistFootprintRegionInput(
                        state = state,
                        model = model,
                        modifier = Modifier
                            .fillMaxWidth()
                            .onGloballyPositioned { captureCoordinates = it },
                    )
                }
            }

            // The bar appears only when something is selected, matching the Clear action in the
            // top bar.
            if (state.selected.isNotEmpty()) {
                WishlistFootprintBar(
                    state = state,
                    model = model,
                    profileDisplayName = profileDisplayName,
                )
            }
    }
}

/**
 * One labelled row with separate date and time buttons. When disabled, both buttons and the label
 * use the muted variant colors.
 */
@Composable
private fun WishlistFootprintTimeRow(
    label: String,
    isoDate: String,
    isoTime: String,
    enabled: Boolean,
    onOpenDate: () -> Unit,
    onOpenTime: () -> Unit,
) {
    // Half alpha marks the label as inactive, alongside the buttons' disabled colors.
    val baseColor = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
    val buttonContainerColor = if (enabled) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val buttonContentColor = if (enabled) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // Label, date and time are announced together, so a screen reader gives the whole
                // row in one phrase.
                contentDescription = "$label $isoDate $isoTime"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = "$label:", color = baseColor)
        Button(
            onClick = onOpenDate,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = buttonContainerColor,
                contentColor = buttonContentColor,
                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            ),
        ) {
            Text(text = isoDate)
        }
        Button(
            onClick = onOpenTime,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = buttonContainerColor,
                contentColor = buttonContentColor,
                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            ),
        ) {
            Text(text = isoTime)
        }
    }
}

@Composable
fun WishlistFootprintCard(
    content: @Composable () -> Unit,
) {
    // Overload with the default 14.dp inner padding. The pinned recent card uses the padded
    // overload with 0.dp.
    WishlistFootprintCard(padding = 14.dp, content = content)
}

/**
 * Zero or one selected name shows the bare label. Two or more append the count, for example "Label
 * (3)".
 */
@Composable
private fun estimateExecutorLabel(selected: List<String>): String {
    val count = selected.size
    return if (count <= 1) {
        stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_task_executor_label)
    } else {
        "${stringResource(com.sysatra.core.ui.R.string.wishlist_from_footprint_task_executor_label)} ($count)"
    }
}
