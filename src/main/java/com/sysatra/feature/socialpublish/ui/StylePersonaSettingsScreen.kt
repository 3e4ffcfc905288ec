/*
 * Renders the settings screen where the user picks, adds, edits and deletes style personas, driven
 * by state from StylePersonaSettingsViewModel. The main composable collects that state with
 * lifecycle awareness and reloads it on every resume. It also keeps local UI state for the add
 * dialog, the pending delete confirmation and which row's swipe action is open. Rows with a null
 * id are the built-in default and get no swipe gesture. Rows with an id are wrapped in
 * PersonaSwipeToDelete, which shares openRowId with the screen so only one row stays swiped open.
 * Deleting takes two steps: the swipe action only marks a row, and the view model is called from
 * the confirmation dialog.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.socialpublish.ui.questionnaire.QuestionnaireCopy
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Builds the persona list inside a Scaffold and puts all edits through the view model. Selecting,
 * adding and deleting call viewModel methods, while editing and template creation are handed to
 * the caller's callbacks. The two dialogs are shown from local state after the Scaffold, so they
 * draw over the list.
 */
@Composable
fun StylePersonaSettingsScreen(
    onNavigateBack: () -> Unit,
    onEditPersonaContext: (String, String) -> Unit,
    onCreateFromTemplate: () -> Unit,
    viewModel: StylePersonaSettingsViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Non-null while the delete confirmation dialog is showing. The row is kept so the dialog can
    // show its title and the confirm button can read its id.
    var rowToDelete by remember { mutableStateOf<StylePersonaRowUi?>(null) }
    var showAddDialog by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    // Sparkle emoji that the add dialog starts with and falls back to when the emoji field is left
    // blank.
    var newEmoji by remember { mutableStateOf("✨") }
    // Id of the one row whose delete action is swiped open, or null when none is. Every
    // PersonaSwipeToDelete reads and writes it, and a row closes itself when the value stops
    // matching its own id.
    var openRowId by remember { mutableStateOf<String?>(null) }

    // Only rows with a non-null id count as user personas, since the default row has a null id. A
    // list holding just the default row gives false, which shows the reassurance text in the intro
    // card and the footer without the swipe hint.
    val hasUserPersonas = state.rows.any { it.id != null }

    // Reloads on each ON_RESUME, including the first one, so changes made while this screen was
    // not resumed show up in the list.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.reload()
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(stringResource(StylePersonaSettingsCopy.titleRes()))
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = SysaTraColors.background,
                ),
            )
        },
        containerColor = SysaTraColors.background,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                PersonaIntroCard(hasUserPersonas = hasUserPersonas)
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    SysaTraPrimaryButton(
                        onClick = onCreateFromTemplate,
                        modifier = Modifier.weight(1f),
                        height = 44,
                        loading = false,
                    ) {
                        Text(stringResource(StylePersonaSettingsCopy.createFromTemplateRes()))
                    }
                    // Resets the name and emoji before opening the dialog, so text from an earlier
                    // dialog that was cancelled does not come back.
                    SysaTraSecondaryOutlinedButton(
                        onClick = {
                            newName = ""
                            newEmoji = "✨"
                            showAddDialog = true
                        },
                        modifier = Modifier.weight(1f),
                        height = 44,
                        loading = false,
                    ) {
                        Text(stringResource(StylePersonaSettingsCopy.createCustomBlankRes()))
                    }
                }
            }
            item {
                Text(
                    text = stringResource(StylePersonaSettingsCopy.activeSectionRes()),
                    style = StylePersonaSettingsUiSpec.titleTextStyle,
                    color = SysaTraColors.textPrimary,
                )
            }
            // LazyColumn keys must be unique. The null-id default row is keyed "default", so the
            // list can hold at most one row with a null id.
            items(items = state.rows, key = { row -> row.id ?: "default" }) { row ->
                val rowId = row.id
                if (rowId != null) {
                    // Only user personas can be swiped to delete. The swipe only sets rowToDelete,
                    // and the actual delete waits for the dialog's confirm button.
                    PersonaSwipeToDelete(
                        rowId = rowId,
                        openRowId = openRowId,
                        onOpenRowIdChange = { openRowId = it },
                        onDelete = { rowToDelete = row },
                    ) {
                        StylePersonaRowCard(
                            row = row,
                            onSelect = { viewModel.setActive(rowId) },
                            onEdit = { onEditPersonaContext(rowId, row.title) },
                        )
                    }
                } else {
                    // Default row: selecting it passes null to setActive. Editing it passes the
                    // literal id "default" together with the row title.
                    StylePersonaRowCard(
                        row = row,
                        onSelect = { viewModel.setActive(null) },
                        onEdit = { onEditPersonaContext("default", row.title) },
                    )
                }
            }
            item {
                Text(
                    text = stringResource(
                        if (hasUserPersonas) {
                            StylePersonaSettingsCopy.listFooterWithSwipeRes()
                        } else {
                            StylePersonaSettingsCopy.listFooterRes()
                        },
                    ),
                    style = StylePersonaSettingsUiSpec.subtitleTextStyle,
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(top = 4.dp, bottom = 24.dp),
                )
            }
        }
    }

    if (showAddDialog) {
        // Confirm is enabled only when the trimmed name is non-empty. On confirm, the name and
        // emoji are trimmed and a blank emoji is replaced by the sparkle before addPersona is
        // called. Both confirm and cancel close the dialog without keeping any result locally.
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            title = {
                Text(text = stringResource(StylePersonaSettingsCopy.createCustomBlankRes()))
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(stringResource(StylePersonaSettingsCopy.namePlaceholderRes()))
                        },
                        singleLine = true,
                        colors = socialPublishTextFieldColors(),
                    )
                    // Keeps at most two UTF-16 chars and drops a trailing high surrogate whose low
                    // half was cut off. For example, "a😀" is 'a' plus a surrogate pair; take(2)
                    // gives 'a' and a high surrogate, which is then dropped to leave "a". A lone
                    // "😀" is exactly two chars and is kept whole. Emoji made of several code
                    // points are cut down to their first code point.
                    OutlinedTextField(
                        value = newEmoji,
                        onValueChange = {
                            val cut = it.take(2)
                            newEmoji = if (cut.lastOrNull()?.isHighSurrogate() == true) cut.dropLast(1) else cut
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(stringResource(StylePersonaSettingsCopy.emojiPlaceholderRes()))
                        },
                        singleLine = true,
                        colors = socialPublishTextFieldColors(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val name = newName.trim()
                        val emoji = newEmoji.trim()
                        viewModel.addPersona(name, if (emoji.isBlank()) "✨" else emoji)
                        showAddDialog = false
                    },
                    enabled = newName.trim().isNotEmpty(),
                ) {
                    Text(stringResource(StylePersonaSettingsCopy.saveRes()))
                }
            },
            dismissButton = {
                TextButton(onClick = { showAddDialog = false }) {
                    Text(stringResource(StylePersonaSettingsCopy.cancelRes()))
                }
            },
        )
    }

    // Confirm deletes only when the row has an id and also clears openRowId. By the time this
    // dialog shows, the swipe action has already started closing its row, so cancelling just hides
    // the dialog.
    rowToDelete?.let { row ->
        AlertDialog(
            onDismissRequest = { rowToDelete = null },
            title = {
                Text(text = stringResource(StylePersonaSettingsCopy.deleteConfirmTitleRes()))
            },
            text = {
                val ctx = LocalContext.current
                Text(
                    text = StylePersonaSettingsCopy.deleteConfirmBody(ctx.resources, row.title),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        row.id?.let { viewModel.deletePersona(it) }
                        rowToDelete = null
                        openRowId = null
                    },
                ) {
                    Text(stringResource(StylePersonaSettingsCopy.deleteConfirmRes()))
                }
            },
            dismissButton = {
                TextButton(onClick = { rowToDelete = null }) {
                    Text(stringResource(StylePersonaSettingsCopy.cancelRes()))
                }
            },
        )
    }
}

/**
 * Intro card above the list. The middle reassurance line appears only while the user has no
 * personas of their own.
 */
@Composable
private fun PersonaIntroCard(hasUserPersonas: Boolean) {
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(0.5.dp, SysaTraColors.border.copy(alpha = 0.35f), RoundedCornerShape(16.dp)),
        shape = shape,
        color = SysaTraColors.surface,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(StylePersonaSettingsCopy.introRes()),
                style = StylePersonaSettingsUiSpec.subtitleTextStyle,
                color = SysaTraColors.textSecondary,
            )
            if (!hasUserPersonas) {
                Text(
                    text = stringResource(StylePersonaSettingsCopy.emptyReassuranceRes()),
                    style = StylePersonaSettingsUiSpec.subtitleTextStyle,
                    color = SysaTraColors.textSecondary,
                )
            }
            Text(
                text = stringResource(StylePersonaSettingsCopy.introHintRes()),
                style = StylePersonaSettingsUiSpec.subtitleTextStyle,
                color = SysaTraColors.textTertiary,
            )
        }
    }
}

/**
 * One persona row. The active row gets a thicker primary-tinted border, a left accent bar and a
 * check icon. Tapping the body calls onSelect, while the edit button calls onEdit.
 */
@Composable
internal fun StylePersonaRowCard(
    row: StylePersonaRowUi,
    onSelect: () -> Unit,
    onEdit: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                if (row.isActive) 1.dp else 0.5.dp,
                if (row.isActive) {
                    SysaTraColors.primary.copy(alpha = 0.35f)
                } else {
                    SysaTraColors.border.copy(alpha = 0.25f)
                },
                shape,
            ),
        shape = shape,
        color = SysaTraColors.surface,
    ) {
        // IntrinsicSize.Min gives the Row a height set by its content, so the accent bar's
        // fillMaxHeight matches the text column instead of growing without bound.
        Row(modifier = Modifier.height(IntrinsicSize.Min)) {
            // Accent bar marking the active persona
            if (row.isActive) {
                Box(
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                        .width(3.dp)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(2.dp))
                        .background(SysaTraColors.primary),
                )
            }
            // The clickable area covers only the text column, not the accent bar. The edit
            // IconButton inside handles its own taps, so tapping it calls onEdit rather than
            // onSelect.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onSelect)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = row.title,
                        modifier = Modifier.weight(1f),
                        color = SysaTraColors.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = StylePersonaSettingsUiSpec.titleTextStyle.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // The category chip appears only for rows with a category. Its label is
                    // resolved through QuestionnaireCopy.
                    row.category?.let { category ->
                        Text(
                            text = stringResource(QuestionnaireCopy.templateCategoryRes(category)),
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(SysaTraColors.primary.copy(alpha = 0.12f))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            color = SysaTraColors.primary,
                            style = StylePersonaSettingsUiSpec.subtitleTextStyle,
                        )
                    }
                    // Setting the minimum interactive size to zero stops Material3 from enlarging
                    // the 32dp edit button to its default 48dp touch target, so the title row
                    // stays compact.
                    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                        if (row.isActive) {
                            Icon(
                                imageVector = Icons.Filled.CheckCircle,
                                contentDescription = stringResource(
                                    StylePersonaSettingsCopy.activeSectionRes(),
                                ),
                                modifier = Modifier.size(18.dp),
                                tint = SysaTraColors.primary,
                            )
                        }
                        IconButton(
                            onClick = onEdit,
                            modifier = Modifier.size(32.dp),
                        ) {
                            Icon(Icons.Outlined.Edit, contentDescription = null)
                        }
                    }
                }
                Text(
                    text = row.subtitle,
                    color = SysaTraColors.textSecondary,
                    style = StylePersonaSettingsUiSpec.subtitleTextStyle,
                )
            }
        }
    }
}

/**
 * Wraps a row so that dragging it left uncovers a delete action placed behind it. The content's
 * horizontal offset lives in an Animatable that runs from 0 (closed) to -actionWidthPx (fully
 * open). Opening and closing are reported through onOpenRowIdChange, so the caller can track which
 * row is open.
 */
@Composable
internal fun PersonaSwipeToDelete(
    rowId: String,
    openRowId: String?,
    onOpenRowIdChange: (String?) -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Width of the uncovered action and the limit of the swipe. At a density of 2.0 it converts to
    // 176px.
    val actionWidth = 88.dp
    val actionWidthPx = with(density) { actionWidth.toPx() }
    // Keyed on rowId, so a slot reused for another row starts closed rather than keeping the old
    // offset.
    val offsetAnim = remember(rowId) { Animatable(0f) }
    // The drag callbacks are created once per pointerInput key. Reading openRowId through this
    // updated state lets onDragCancel see the current value instead of the one captured when the
    // gesture was set up.
    val currentOpenRowId by rememberUpdatedState(openRowId)

    // Close this row when another one is opened
    LaunchedEffect(openRowId) {
        // Runs whenever the shared open id changes. If it now names another row, or null, and this
        // row is not at rest, the row animates shut.
        if (openRowId != rowId && offsetAnim.value != 0f) {
            offsetAnim.animateTo(0f)
        }
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        // Delete action, drawn first so it sits behind the foreground content and at the trailing
        // edge, where the left swipe uncovers it.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(actionWidth)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .clickable {
                        // Reports the delete request first, then animates the row shut and clears
                        // the shared open id in a coroutine.
                        onDelete()
                        scope.launch {
                            offsetAnim.animateTo(0f)
                            onOpenRowIdChange(null)
                        }
                    }
                    .padding(horizontal = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .shadow(2.dp, CircleShape, clip = false)
                        .clip(CircleShape)
                        .background(SysaTraColors.unseenBadge),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Delete,
                        contentDescription = stringResource(StylePersonaSettingsCopy.deleteConfirmRes()),
                        modifier = Modifier.size(20.dp),
                        tint = Color.White,
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = stringResource(StylePersonaSettingsCopy.deleteConfirmRes()),
                    color = SysaTraColors.textSecondary,
                    fontWeight = FontWeight.Medium,
                    style = StylePersonaSettingsUiSpec.subtitleTextStyle.copy(fontSize = 12.sp),
                )
            }
        }
        // Foreground layer, moved horizontally by the animated offset.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetAnim.value.roundToInt(), 0) }
                .pointerInput(rowId, actionWidthPx) {
                    // Swipe left to reveal the delete action
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            scope.launch {
                                // The row opens only when released past half the action width. At
                                // 176px, a release at -100px opens it fully and marks it open,
                                // while -60px springs back to 0. Springing back leaves the shared
                                // id unchanged.
                                if (offsetAnim.value < -actionWidthPx / 2f) {
                                    offsetAnim.animateTo(-actionWidthPx)
                                    onOpenRowIdChange(rowId)
                                } else {
                                    offsetAnim.animateTo(0f)
                                }
                            }
                        },
                        onDragCancel = {
                            scope.launch {
                                offsetAnim.animateTo(0f)
                                // Clears the shared id only if this row owns it, so a cancelled
                                // drag here does not close a different open row.
                                if (currentOpenRowId == rowId) {
                                    onOpenRowIdChange(null)
                                }
                            }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            scope.launch {
                                // Each drag step snaps to the new offset without animating. The
                                // offset is clamped to [-actionWidthPx, 0], so the row cannot move
                                // right or past the action width.
                                offsetAnim.snapTo(
                                    (offsetAnim.value + dragAmount).coerceIn(-actionWidthPx, 0f),
                                )
                            }
                        },
                    )
                },
        ) {
            // Caller-supplied row content, which moves with the swipe offset.
            content()
        }
    }
}
