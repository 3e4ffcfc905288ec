/*
 * Renders the full-screen photo viewer's bottom action row. It also holds the confirmation dialogs
 * and the "more" dropdown that some of those actions lead to. PhotoViewerBottomBar picks a set of
 * leading slots based on state.viewerContext, then appends a weighted "more" button whose
 * DropdownMenu is built from the same state and actions. Every visible button comes from
 * BottomBarAction, so all buttons share one look and one way of dimming when disabled. Callers
 * pass nullable callbacks in the actions object, and a null callback generally hides or replaces
 * the matching entry. Two top-level helpers outside the composable derive the fold button's mode
 * and its label, icon and enabled flag.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.LibraryAdd
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.shared.PhotoViewerOriginalAccess
import com.sysatra.feature.socialpublish.memoir.domain.MemoirCoverMoreMenu

/**
 * 全屏查看页底部功能入口栏。
 *
 * 左侧按查看场景（时间线 / 相册 / 心愿单）排列常驻操作，右侧“更多”（⋯）收纳低频操作。
 */
@Composable
fun PhotoViewerBottomBar(
    state: PhotoViewerBottomBarState,
    actions: PhotoViewerBottomBarActions,
    modifier: Modifier = Modifier,
) {
    // Local UI state that lives only inside this composable. It tracks whether the menu is open
    // and which of the two confirmation dialogs is showing, and it survives recomposition but not
    // leaving the composition.
    var menuExpanded by remember { mutableStateOf(false) }
    // Holds the photo id captured when removal was requested. This file only checks it against
    // null to decide whether to show the dialog, and the confirm button calls onRemoveFromScene
    // without passing the id.
    var pendingRemovePhotoId by remember { mutableStateOf<Long?>(null) }
    // Only the non-Wishlist delete path sets this flag; in Wishlist the menu item deletes directly
    // without asking.
    var showDeleteDialog by remember { mutableStateOf(false) }

    // The row keeps the same 56.dp minimum height as each BottomBarAction. Top alignment keeps
    // icons level when one label renders taller.
    Row(
        modifier = modifier.fillMaxWidth().defaultMinSize(minHeight = 56.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Album and Wishlist get their own layouts, and every other context (Timeline,
        // HiddenPhotos and so on) falls into the timeline layout.
        when (state.viewerContext) {
            PhotoViewerContext.Album -> AlbumBottomBarLeadingActions(state, actions)
            PhotoViewerContext.Wishlist -> WishlistBottomBarLeadingActions(actions)
            else -> TimelineBottomBarLeadingActions(state, actions)
        }
        // The "more" slot gets the same weight(1f) as each leading slot, so all slots split the
        // width equally. For example, four leading slots plus this one each take a fifth.
        Box(modifier = Modifier.weight(1f)) {
            BottomBarAction(
                icon = Icons.Outlined.MoreHoriz,
                label = stringResource(R.string.timeline_more),
                onClick = { menuExpanded = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = when (state.viewerContext) {
                    // In Album the menu shows only the album-specific items (see the early return
                    // in MoreDropdownMenu), so the button is disabled exactly when none of those
                    // item conditions hold. Other contexts always enable it.
                    PhotoViewerContext.Album -> albumMoreMenuEnabled(state, actions)
                    else -> true
                },
            )
            // The menu sits inside the same Box as the button so it drops down anchored to the
            // "more" slot. Its two request callbacks close the menu before raising a dialog flag,
            // so the menu and a dialog never show together.
            MoreDropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
                state = state,
                actions = actions,
                onRemoveFromSceneRequest = {
                    menuExpanded = false
                    pendingRemovePhotoId = state.photo.id
                },
                onDeleteRequest = {
                    menuExpanded = false
                    showDeleteDialog = true
                },
            )
        }
    }

    // Both dismissing and confirming clear the pending id first. Confirm then calls
    // onRemoveFromScene, and the safe call does nothing if that callback is null.
    if (pendingRemovePhotoId != null) {
        AlertDialog(
            onDismissRequest = { pendingRemovePhotoId = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRemovePhotoId = null
                        actions.onRemoveFromScene?.invoke()
                    },
                ) { Text(stringResource(R.string.timeline_confirm_remove_from_scene)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemovePhotoId = null }) {
                    Text(stringResource(R.string.timeline_cancel))
                }
            },
            title = { Text(stringResource(R.string.timeline_remove_from_scene_title)) },
            text = { Text(stringResource(R.string.timeline_remove_from_scene_message)) },
        )
    }

    // This dialog is reached from the menu's delete item in every context except Wishlist. Confirm
    // clears the flag before calling onDeleteFromLibrary.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        actions.onDeleteFromLibrary?.invoke()
                    },
                ) { Text(stringResource(R.string.timeline_confirm_delete_from_app)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(stringResource(R.string.timeline_cancel))
                }
            },
            title = { Text(stringResource(R.string.timeline_delete_photo_title)) },
            text = { Text(stringResource(R.string.timeline_delete_photo_message)) },
        )
    }
}

/**
 * Timeline layout uses up to four leading slots: share, add or a blank, info, then nearby or the
 * fold button. The last slot is left out entirely if neither applies.
 */
@Composable
private fun RowScope.TimelineBottomBarLeadingActions(
    state: PhotoViewerBottomBarState,
    actions: PhotoViewerBottomBarActions,
) {
    // One weighted modifier is reused for every slot. Modifier values are immutable, so sharing
    // them is fine, and each slot gets an equal share of the row.
    val wide = Modifier.weight(1f)
    BottomBarAction(
        icon = Icons.Outlined.IosShare,
        label = stringResource(R.string.timeline_share),
        onClick = actions.onShare,
        modifier = wide,
    )
    // The Spacer keeps the slot's width when adding isn't offered, so Info stays in the third
    // position instead of sliding left.
    if (actions.onAddToAlbum != null) {
        BottomBarAction(
            icon = Icons.Outlined.LibraryAdd,
            label = stringResource(R.string.timeline_add),
            onClick = { actions.onAddToAlbum.invoke() },
            modifier = wide,
        )
    } else {
        Spacer(modifier = wide)
    }
    BottomBarAction(
        icon = Icons.Outlined.Info,
        label = stringResource(R.string.timeline_info),
        onClick = actions.onInfo,
        modifier = wide,
    )
    // Nearby takes priority over the fold button. Unlike the add slot there is no Spacer fallback,
    // so with neither the row has one fewer weighted slot and each remaining slot gets wider.
    if (actions.onOpenNearby != null) {
        BottomBarAction(
            icon = Icons.Outlined.Place,
            label = stringResource(R.string.timeline_nearby),
            onClick = { actions.onOpenNearby.invoke() },
            modifier = wide,
            enabled = true,
        )
    } else if (state.foldButtonEnabled) {
        // Icon and label come precomputed from state, for example from foldPrimaryButtonState
        // below. When foldButtonEnabled is false nothing is drawn here, rather than a dimmed
        // button.
        BottomBarAction(
            icon = state.foldButtonIcon,
            label = state.foldButtonLabel,
            onClick = actions.onFoldPrimary,
            modifier = wide,
            enabled = true,
        )
    }
}

/**
 * Album layout: share, then one slot chosen by priority, then info, then remove or nearby. Adding
 * to an album moves into the menu when original access takes this slot.
 */
@Composable
private fun RowScope.AlbumBottomBarLeadingActions(
    state: PhotoViewerBottomBarState,
    actions: PhotoViewerBottomBarActions,
) {
    val wide = Modifier.weight(1f)
    BottomBarAction(
        icon = Icons.Outlined.IosShare,
        label = stringResource(R.string.timeline_share),
        onClick = actions.onShare,
        modifier = wide,
    )
    // The second slot's priority is original-photo access first, then print, then add, then a
    // Spacer. This keeps Info in the third position in every case.
    if (actions.originalAccess != PhotoViewerOriginalAccess.NotApplicable) {
        OriginalAccessBottomBarAction(
            access = actions.originalAccess,
            onRequest = actions.onRequestOriginal,
            onSaveDownloaded = actions.onSaveOriginal,
            modifier = wide,
        )
    } else if (actions.onPreparePrint != null) {
        BottomBarAction(
            icon = Icons.Outlined.Print,
            label = stringResource(R.string.timeline_print),
            onClick = { actions.onPreparePrint.invoke() },
            modifier = wide,
            enabled = true,
        )
    } else if (actions.onAddToAlbum != null) {
        BottomBarAction(
            icon = Icons.Outlined.LibraryAdd,
            label = stringResource(R.string.timeline_add),
            onClick = { actions.onAddToAlbum.invoke() },
            modifier = wide,
            enabled = true,
        )
    } else {
        Spacer(modifier = wide)
    }
    BottomBarAction(
        icon = Icons.Outlined.Info,
        label = stringResource(R.string.timeline_info),
        onClick = actions.onInfo,
        modifier = wide,
    )
    // Remove needs both the state flag and a callback. Otherwise nearby is tried, and if both fail
    // the slot is left out, as in the timeline layout.
    if (state.albumCanRemove && actions.onRemoveFromAlbum != null) {
        BottomBarAction(
            icon = Icons.Outlined.DeleteOutline,
            label = stringResource(R.string.timeline_remove),
            onClick = { actions.onRemoveFromAlbum.invoke() },
            modifier = wide,
            enabled = true,
        )
    } else if (actions.onOpenNearby != null) {
        BottomBarAction(
            icon = Icons.Outlined.Place,
            label = stringResource(R.string.timeline_nearby),
            onClick = { actions.onOpenNearby.invoke() },
            modifier = wide,
            enabled = true,
        )
    }
}

/**
 * Wishlist layout ignores state. Its slots depend only on which callbacks are present, and the
 * fourth is an unbind action that the caller can relabel.
 */
@Composable
private fun RowScope.WishlistBottomBarLeadingActions(actions: PhotoViewerBottomBarActions) {
    val wide = Modifier.weight(1f)
    BottomBarAction(
        icon = Icons.Outlined.IosShare,
        label = stringResource(R.string.timeline_share),
        onClick = actions.onShare,
        modifier = wide,
    )
    if (actions.onAddToAlbum != null) {
        BottomBarAction(
            icon = Icons.Outlined.LibraryAdd,
            label = stringResource(R.string.timeline_add),
            onClick = { actions.onAddToAlbum.invoke() },
            modifier = wide,
        )
    } else {
        Spacer(modifier = wide)
    }
    BottomBarAction(
        icon = Icons.Outlined.Info,
        label = stringResource(R.string.timeline_info),
        onClick = actions.onInfo,
        modifier = wide,
    )
    // A null unbindLabel falls back to the generic remove string, and no slot is drawn without
    // onUnbind.
    if (actions.onUnbind != null) {
        BottomBarAction(
            icon = Icons.Outlined.LinkOff,
            label = actions.unbindLabel ?: stringResource(R.string.timeline_remove),
            onClick = { actions.onUnbind.invoke() },
            modifier = wide,
        )
    }
}

/**
 * Mirrors the three conditions in the Album branch of MoreDropdownMenu. If this returns false, the
 * Album menu would have no items. The jump item counts even though the menu may show it disabled.
 */
private fun albumMoreMenuEnabled(
    state: PhotoViewerBottomBarState,
    actions: PhotoViewerBottomBarActions,
): Boolean =
    (state.albumCanSetCover && actions.onSetAlbumCover != null) ||
        (actions.originalAccess != PhotoViewerOriginalAccess.NotApplicable && actions.onAddToAlbum != null) ||
        TimelinePhotoJumpPolicy.showsMenuItem(
            isLocalPhoto = !state.photo.isRemoteSharePreview,
            hasJumpAction = actions.onJumpToTimeline != null,
        )

/**
 * Builds the "more" menu. Album returns early after its own items, Wishlist adds a jump item and
 * then falls through, and every context reaching the shared section gets items gated by non-null
 * callbacks and photo or cluster flags.
 */
@Composable
private fun MoreDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    state: PhotoViewerBottomBarState,
    actions: PhotoViewerBottomBarActions,
    onRemoveFromSceneRequest: () -> Unit,
    onDeleteRequest: () -> Unit,
) {
    // Captured once per composition so every condition below reads the same photo and cluster.
    val photo = state.photo
    val cluster = state.activeCluster
    DropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest) {
        // Album is limited to cover, add-to-album (only when original access takes the bar's add
        // slot) and jump. None of the shared items below appear.
        if (state.viewerContext == PhotoViewerContext.Album) {
            if (state.albumCanSetCover && actions.onSetAlbumCover != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.timeline_set_album_cover)) },
                    onClick = {
                        onDismissRequest()
                        actions.onSetAlbumCover.invoke()
                    },
                )
            }
            if (actions.originalAccess != PhotoViewerOriginalAccess.NotApplicable &&
                actions.onAddToAlbum != null
            ) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.timeline_add_to_album)) },
                    onClick = {
                        onDismissRequest()
                        actions.onAddToAlbum.invoke()
                    },
                )
            }
            if (TimelinePhotoJumpPolicy.showsMenuItem(
                    isLocalPhoto = !photo.isRemoteSharePreview,
                    hasJumpAction = actions.onJumpToTimeline != null,
                )
            ) {
                // The item's visibility comes from showsMenuItem, but whether it is enabled is
                // decided separately. canJump is passed isLocalPhoto fixed to true plus the hidden
                // flag, so a hidden photo can show this item dimmed.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.timeline_jump_to_timeline)) },
                    enabled = TimelinePhotoJumpPolicy.canJump(
                        isLocalPhoto = true,
                        isHidden = photo.effectiveIsHidden,
                    ),
                    onClick = {
                        onDismissRequest()
                        actions.onJumpToTimeline?.invoke()
                    },
                )
            }
            // Stops the Album menu here so none of the person, scene, print, hide or delete items
            // are added.
            return@DropdownMenu
        }
        // There is no return here: Wishlist shows the jump item first and then continues into the
        // shared items below.
        if (state.viewerContext == PhotoViewerContext.Wishlist) {
            if (TimelinePhotoJumpPolicy.showsMenuItem(
                    isLocalPhoto = !photo.isRemoteSharePreview,
                    hasJumpAction = actions.onJumpToTimeline != null,
                )
            ) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.timeline_jump_to_timeline)) },
                    enabled = TimelinePhotoJumpPolicy.canJump(
                        isLocalPhoto = true,
                        isHidden = photo.effectiveIsHidden,
                    ),
                    onClick = {
                        onDismissRequest()
                        actions.onJumpToTimeline?.invoke()
                    },
                )
            }
        }
        // The person-cover item needs a non-null, non-blank label and a non-null callback. A blank
        // label hides it even if the callback exists.
        actions.setAsPersonCoverLabel?.takeIf { it.isNotBlank() }?.let { coverLabel ->
            if (actions.onSetAsPersonCover != null) {
                DropdownMenuItem(
                    text = { Text(coverLabel) },
                    onClick = {
                        onDismissRequest()
                        actions.onSetAsPersonCover.invoke()
                    },
                )
            }
        }
        // Same gating as the cover item, drawn in the theme's error color to mark it as the
        // unlinking action.
        actions.notThisPersonLabel?.takeIf { it.isNotBlank() }?.let { unlinkLabel ->
            if (actions.onNotThisPerson != null) {
                DropdownMenuItem(
                    text = { Text(unlinkLabel, color = SysaTraColors.error) },
                    onClick = {
                        onDismissRequest()
                        actions.onNotThisPerson.invoke()
                    },
                )
            }
        }
        // Offered only on a scene filmstrip for a photo that belongs to a burst group but is not
        // that group's representative.
        if (cluster?.kind == PhotoViewerClusterMode.FilmstripKind.Scene &&
            photo.burstGroupId != null &&
            !photo.isBurstRepresentative &&
            actions.onSetAsSceneCover != null
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.timeline_set_as_scene_cover)) },
                onClick = {
                    onDismissRequest()
                    actions.onSetAsSceneCover.invoke()
                },
            )
        }
        // Requires at least two cluster members. A duplicate cluster with a single member does not
        // offer "not duplicate".
        if (cluster?.kind == PhotoViewerClusterMode.FilmstripKind.Duplicate &&
            cluster.members.size >= 2 &&
            actions.onNotDuplicate != null
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.timeline_not_duplicate)) },
                onClick = {
                    onDismissRequest()
                    actions.onNotDuplicate.invoke()
                },
            )
        }
        // Unlike the other items, this one doesn't call the action. It calls
        // onRemoveFromSceneRequest, which closes the menu and opens the confirmation dialog in
        // PhotoViewerBottomBar.
        if (cluster?.kind == PhotoViewerClusterMode.FilmstripKind.Scene &&
            actions.onRemoveFromScene != null
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.timeline_remove_from_scene)) },
                onClick = onRemoveFromSceneRequest,
            )
        }
        // Print also appears here in addition to the album bar's print slot, but the Album branch
        // returns before reaching this point.
        if (actions.onPreparePrint != null) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.timeline_prepare_print)) },
                onClick = {
                    onDismissRequest()
                    actions.onPreparePrint.invoke()
                },
            )
        }
        if (actions.onMarkExternalPrint != null) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.timeline_mark_external_print)) },
                onClick = {
                    onDismissRequest()
                    actions.onMarkExternalPrint.invoke()
                },
            )
        }
        // Hide and unhide depend on opposite values of effectiveIsHidden, so at most one of the
        // two appears for a given photo.
        if (actions.onHide != null && !state.photo.effectiveIsHidden) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.timeline_hide_photo)) },
                onClick = {
                    onDismissRequest()
                    actions.onHide.invoke()
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Outlined.VisibilityOff,
                        contentDescription = null,
                    )
                },
            )
        }
        if (actions.onUnhide != null && state.photo.effectiveIsHidden) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.timeline_unhide_photo)) },
                onClick = {
                    onDismissRequest()
                    actions.onUnhide.invoke()
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Outlined.Visibility,
                        contentDescription = null,
                    )
                },
            )
        }
        // Delete is hidden for hidden photos. Wishlist deletes straight away after closing the
        // menu, and every other context goes through the delete confirmation dialog.
        if (actions.onDeleteFromLibrary != null && !state.photo.effectiveIsHidden) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.timeline_delete_photo)) },
                onClick = {
                    if (state.viewerContext == PhotoViewerContext.Wishlist) {
                        onDismissRequest()
                        actions.onDeleteFromLibrary?.invoke()
                    } else {
                        onDeleteRequest()
                    }
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Outlined.DeleteForever,
                        contentDescription = null,
                    )
                },
            )
        }
        // MemoirCoverMoreMenu.item picks at most one memoir entry from the photo's locality, its
        // first-screen status and which callbacks exist. A null result adds nothing.
        when (
            MemoirCoverMoreMenu.item(
                isLocalPhoto = !photo.isRemoteSharePreview,
                isOnFirstScreen = actions.isMemoirFirstScreenPhoto,
                hasSetAction = actions.onSetAsMemoirFirstScreen != null,
                hasMoveAction = actions.onMoveToMemoirCandidates != null,
            )
        ) {
            MemoirCoverMoreMenu.Item.SetAsFirstScreen -> {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.timeline_memoir_set_as_first_screen)) },
                    onClick = {
                        onDismissRequest()
                        actions.onSetAsMemoirFirstScreen?.invoke()
                    },
                )
            }

            MemoirCoverMoreMenu.Item.MoveToCandidates -> {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.timeline_memoir_move_to_candidates)) },
                    onClick = {
                        onDismissRequest()
                        actions.onMoveToMemoirCandidates?.invoke()
                    },
                )
            }

            // No memoir entry applies, so nothing is added.
            null -> Unit
        }
    }
}

/**
 * Draws the album bar's original-photo slot. The when covers every access state: actionable states
 * enable the button only if the matching callback exists, and waiting or finished states show a
 * disabled button with a no-op click.
 */
@Composable
private fun OriginalAccessBottomBarAction(
    access: PhotoViewerOriginalAccess,
    onRequest: (() -> Unit)?,
    onSaveDownloaded: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    when (access) {
        PhotoViewerOriginalAccess.Requestable -> BottomBarAction(
            icon = Icons.Outlined.FileDownload,
            label = "请求原图",
            onClick = { onRequest?.invoke() },
            modifier = modifier,
            enabled = onRequest != null,
        )

        PhotoViewerOriginalAccess.Declined -> BottomBarAction(
            icon = Icons.Outlined.FileDownload,
            label = "重新请求",
            onClick = { onRequest?.invoke() },
            modifier = modifier,
            enabled = onRequest != null,
        )

        PhotoViewerOriginalAccess.Pending -> BottomBarAction(
            icon = Icons.Outlined.Schedule,
            label = "已请求",
            onClick = {},
            modifier = modifier,
            enabled = false,
        )

        // Both states share the save action and are enabled only when onSaveDownloaded is
        // non-null.
        PhotoViewerOriginalAccess.CachedReadyToSave,
        PhotoViewerOriginalAccess.ReadyToDownload,
        -> BottomBarAction(
            icon = Icons.Outlined.FileDownload,
            label = "保存到相册",
            onClick = { onSaveDownloaded?.invoke() },
            modifier = modifier,
            enabled = onSaveDownloaded != null,
        )

        PhotoViewerOriginalAccess.AlreadySaved -> BottomBarAction(
            icon = Icons.Outlined.CheckCircle,
            label = "已保存原图",
            onClick = {},
            modifier = modifier,
            enabled = false,
        )

        // The caller skips this composable for NotApplicable, so this branch only keeps the when
        // exhaustive and draws nothing.
        PhotoViewerOriginalAccess.NotApplicable -> Unit
    }
}

/**
 * Shared button: icon above a one-line label, clickable as a Role.Button. When disabled it ignores
 * clicks and dims its content instead of disappearing.
 */
@Composable
private fun BottomBarAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Dimming factor for disabled buttons. The label multiplies it by 0.9, so enabled labels draw
    // at 0.9 alpha and disabled ones at 0.315.
    val alpha = if (enabled) 1f else 0.35f
    // Remembered per button and paired with indication = null below, so taps show no ripple or
    // press highlight.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .defaultMinSize(minHeight = 56.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(top = 6.dp, bottom = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = Color.White.copy(alpha = alpha),
        )
        // A single line with ellipsis keeps long labels, such as a caller-supplied unbind label,
        // from growing the bar's height.
        Text(
            text = label,
            color = Color.White.copy(alpha = alpha * 0.9f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Decides which fold action the viewer offers. Album and Wishlist are checked first, so a hidden
 * photo there still gets null, and the HiddenPhotos context or a hidden photo elsewhere gets
 * MoveToFolded. KeepInPhotos is never returned by this function.
 */
fun viewerFoldPrimaryMode(
    photo: TimelinePhoto,
    viewerContext: PhotoViewerContext,
): ViewerFoldPrimaryMode? = when {
    // This check must come before the hidden check. Otherwise a hidden photo opened from an album
    // or wishlist would get a fold action.
    viewerContext == PhotoViewerContext.Album || viewerContext == PhotoViewerContext.Wishlist -> null
    viewerContext == PhotoViewerContext.HiddenPhotos || photo.effectiveIsHidden -> ViewerFoldPrimaryMode.MoveToFolded
    else -> null
}

/**
 * Maps the mode to the button's label resource, icon and enabled flag, all sharing one state type.
 * null yields the move-to-folded look with enabled = false, so callers always receive a complete
 * state object.
 */
fun foldPrimaryButtonState(
    photo: TimelinePhoto,
    viewerContext: PhotoViewerContext,
): FoldPrimaryButtonState = when (viewerFoldPrimaryMode(photo, viewerContext)) {
    null -> FoldPrimaryButtonState(
        labelRes = R.string.timeline_move_to_folded,
        icon = Icons.Outlined.Archive,
        enabled = false,
    )
    // The when covers every enum value, so this branch is required even though
    // viewerFoldPrimaryMode never returns KeepInPhotos.
    ViewerFoldPrimaryMode.KeepInPhotos -> FoldPrimaryButtonState(
        labelRes = R.string.timeline_keep_in_photos,
        icon = Icons.Outlined.Unarchive,
        enabled = true,
    )
    ViewerFoldPrimaryMode.MoveToFolded -> FoldPrimaryButtonState(
        labelRes = R.string.timeline_move_to_folded,
        icon = Icons.Outlined.Archive,
        enabled = true,
    )
}
