/*
 * Renders the album sharing bottom sheet as stateless Compose UI. Every value comes in as a
 * parameter and every action leaves through a callback; apart from scroll state, only dialog and
 * menu visibility is held in local remembered state. AlbumSharingSheet decides what to show from
 * the pending, local-only and owner flags. For owners it hands participant and invite data to
 * FriendsInviteSection, which lists participants through ParticipantRow and runs a two-step invite
 * flow: an optional regenerate confirmation, then a share-mode dialog whose choice goes out
 * through onShareInviteClick. The opt-in covers the experimental Material 3 APIs used here.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.core.model.AlbumGroupAccessGrantDto
import com.sysatra.core.model.AlbumInviteStatusDto
import com.sysatra.core.model.AlbumParticipantDto
import com.sysatra.core.model.AlbumSharingStatusDto
import com.sysatra.core.model.GroupSummaryDto

/**
 * Entry point for the sheet. isPendingCreate wins over everything else: when true, only a hint is
 * shown. Otherwise a local-only hint may appear, and non-owners see just the owner-only hint.
 * Owners get, in order, the share-link card, the optional group access section, the friends invite
 * section, a loading spinner and the error text. Defaults let callers omit the group picker and
 * the pending and local flags. onShareLink is nullable so the link card can be left out entirely.
 */
@Composable
fun AlbumSharingSheet(
    isOwner: Boolean,
    isLocalOnly: Boolean = false,
    isPendingCreate: Boolean = false,
    showGroupAccess: Boolean,
    groupAccessGrants: List<AlbumGroupAccessGrantDto>,
    groups: List<GroupSummaryDto> = emptyList(),
    selectedGroupId: String? = null,
    groupSearch: String = "",
    groupLimit: Int = 0,
    canEditGroupAccess: Boolean,
    currentUserId: String?,
    status: AlbumSharingStatusDto?,
    isLoading: Boolean,
    isCreatingInvite: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onSetGroupAccessRole: (String, String) -> Unit,
    onRevokeGroupAccess: (String) -> Unit,
    onRevokeInvite: () -> Unit,
    onSetParticipantRole: (String, String) -> Unit,
    onRemoveParticipant: (String) -> Unit,
    onShareInviteModeSelected: (AlbumInviteShareMode) -> Unit,
    isSharingDisabled: Boolean = false,
    onShareLink: (() -> Unit)? = null,
) {
    // The same ScrollState instance goes to the sheet state, the dismiss connection and the inner
    // column's verticalScroll, so all three refer to one scroll position; separate states would
    // not share that position.
    val sheetScrollState = rememberScrollState()
    val sheetState = rememberSysaTraDismissibleSheetState(sheetScrollState)
    val sheetDismissConnection = rememberResistiveSheetDismissConnection(sheetScrollState)

    // Both the sheet's own dismiss request and the close button route to onDismiss. The sheet
    // keeps no visibility flag of its own, so the caller closes it by no longer composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The header row sits outside the scrolling column, so it stays fixed while the body
            // scrolls.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The close button calls the same onDismiss as the sheet's dismiss request, and
                // its content description reuses the cancel string.
                TextButton(onClick = onDismiss) { Icon(imageVector = Icons.Filled.Close, contentDescription = stringResource(AlbumSharingCopy.cancelRes())) }
                Text(
                    text = stringResource(AlbumSharingCopy.sheetTitleRes()),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
                // This empty 48dp box takes the trailing slot, so SpaceBetween keeps the title
                // between the close button and the box instead of pushing it to the end.
                Spacer(modifier = Modifier.size(48.dp))
            }
            // nestedScroll comes before verticalScroll in the chain. That makes the connection a
            // nested-scroll parent of this column, so it receives the deltas the column dispatches
            // before and after consuming them.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .nestedScroll(sheetDismissConnection)
                    .verticalScroll(sheetScrollState),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // A pending create suppresses all other content, including owner controls, the
                // spinner and the error text.
                if (isPendingCreate) {
                    Text(
                        text = stringResource(AlbumSharingCopy.pendingCreateHintRes()),
                        style = MaterialTheme.typography.bodyMedium,
                        color = SysaTraColors.textSecondary,
                    )
                } else {
                    // The local-only hint sits above the owner check, so owners and non-owners
                    // both see it.
                    if (isLocalOnly) {
                        Text(
                            text = stringResource(AlbumSharingCopy.localOnlyHintRes()),
                            style = MaterialTheme.typography.bodyMedium,
                            color = SysaTraColors.textSecondary,
                        )
                    }
                    // Non-owners get only this hint, after the local-only hint if there is one; no
                    // invite, group or participant UI is composed for them.
                    if (!isOwner) {
                        Text(
                            text = stringResource(AlbumSharingCopy.ownerOnlyHintRes()),
                            style = MaterialTheme.typography.bodyMedium,
                            color = SysaTraColors.textSecondary,
                        )
                    } else {
                        // The link card needs both sharing enabled and a non-null callback, so a
                        // null onShareLink hides it even for owners.
                        if (!isSharingDisabled && onShareLink != null) {
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = onShareLink),
                                shape = RoundedCornerShape(14.dp),
                                color = SysaTraColors.surface,
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        imageVector = Icons.Outlined.Link,
                                        contentDescription = null,
                                        tint = SysaTraColors.primary,
                                    )
                                    Text(
                                        text = stringResource(AlbumSharingCopy.generateInviteRes()),
                                        color = SysaTraColors.textPrimary,
                                    )
                                }
                            }
                        }
                        // The group access section appears only when showGroupAccess is set;
                        // groupLimit is passed through as its selectedCount argument.
                        if (showGroupAccess) {
                            AlbumGroupAccessSection(
                                grants = groupAccessGrants,
                                groups = groups,
                                selectedGroupId = selectedGroupId,
                                groupSearch = groupSearch,
                                selectedCount = groupLimit,
                                canEdit = canEditGroupAccess,
                                currentUserId = currentUserId,
                                onRoleChange = onSetGroupAccessRole,
                                onRevoke = onRevokeGroupAccess,
                            )
                        }
                        // Always shown to owners. status may be null here, which the section
                        // treats as zero limits and no participants.
                        FriendsInviteSection(
                            invite = status?.invite,
                            status = status,
                            isCreating = isCreatingInvite,
                            isLoading = isLoading,
                            onShareInviteClick = onShareInviteModeSelected,
                            onRevokeInvite = onRevokeInvite,
                            onSetParticipantRole = onSetParticipantRole,
                            onRemoveParticipant = onRemoveParticipant,
                            isLocalOnly = isLocalOnly,
                        )
                        // This sheet-level spinner shows whenever isLoading is true, independent
                        // of the smaller header spinner inside the invite section, so both can
                        // appear at once.
                        if (isLoading) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.Top,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    strokeWidth = 2.dp,
                                    color = SysaTraColors.primary,
                                )
                            }
                        }
                        // The error text appears only on the owner path, below the spinner;
                        // non-owners and pending creates never show errorMessage.
                        if (errorMessage != null) {
                            Text(
                                text = errorMessage,
                                style = MaterialTheme.typography.bodySmall,
                                color = SysaTraColors.error,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the participant list, invite footers and invite buttons for owners. Create permission,
 * slot counts and the participant list are all derived from status, falling back to zero and empty
 * when status is null. The regenerate and share-mode dialogs run from two local flags, so the only
 * outward calls are the callbacks passed in.
 */
@Composable
private fun FriendsInviteSection(
    invite: AlbumInviteStatusDto?,
    status: AlbumSharingStatusDto?,
    isCreating: Boolean,
    isLoading: Boolean,
    isLocalOnly: Boolean,
    onShareInviteClick: (AlbumInviteShareMode) -> Unit,
    onRevokeInvite: () -> Unit,
    onSetParticipantRole: (String, String) -> Unit,
    onRemoveParticipant: (String) -> Unit,
) {
    // These two flags drive a small flow: the primary button sets one of them, confirming
    // regeneration swaps the first for the second, and picking a mode clears the second.
    var showRegenerateDialog by remember { mutableStateOf(false) }
    var showShareModeDialog by remember { mutableStateOf(false) }
    // Local-only albums bypass the gate entirely, so the primary button can be enabled even when
    // status is null.
    val canCreateInvite = isLocalOnly ||
        AlbumInviteCreateGate.canCreateInvite(
            sharingStatus = status,
        )
    // A null status or null limit counts as 0, which suppresses both slot footers below.
    val friendsInviteLimit = status?.friendsInviteLimit ?: 0
    // Remaining slots never go negative. With a limit of 5, 3 invited gives 2, while 7 invited
    // gives -2, which is clamped to 0.
    val remainingSlots = (friendsInviteLimit - (status?.friendsInvitedCount ?: 0)).coerceAtLeast(0)
    // A null status and a null participant list both yield an empty list.
    val participants = status?.participants.orEmpty()

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(AlbumSharingCopy.participantsHeaderRes(), participants.size),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = SysaTraColors.textPrimary,
            )
            // The small header spinner appears only while an empty list is loading, so a refresh
            // with participants already shown keeps the list and shows no spinner here.
            if (isLoading && participants.isEmpty()) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = SysaTraColors.primary,
                )
            }
        }

        // There are three cases: empty and idle shows the empty text, non-empty shows the list,
        // and empty while loading shows neither, leaving the header spinner as the only sign of
        // activity.
        if (participants.isEmpty() && !isLoading) {
            Text(
                text = stringResource(AlbumSharingCopy.participantsEmptyRes()),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
        } else if (participants.isNotEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = SysaTraColors.surface,
            ) {
                Column {
                    // No key() wraps the rows, so each row's remembered menu and dialog flags stay
                    // tied to its position in the list rather than to the participant.
                    participants.forEachIndexed { index, entry ->
                        ParticipantRow(
                            participant = entry,
                            index = index,
                            onSetRole = onSetParticipantRole,
                            onRemove = onRemoveParticipant,
                        )
                        // Dividers go only between rows. With 3 participants lastIndex is 2, so
                        // dividers follow indexes 0 and 1 but not 2.
                        if (index < participants.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 60.dp),
                                thickness = 0.5.dp,
                                color = SysaTraColors.border.copy(alpha = 0.45f),
                            )
                        }
                    }
                }
            }
        }

        // The footer describes the invite only when it exists and is active; an inactive invite
        // gets the same text as no invite at all.
        val footer = if (invite != null && invite.active) {
            AlbumSharingDateFormat.inviteActiveFooter(invite.expiresAt)
        } else {
            stringResource(AlbumSharingCopy.inviteInactiveFooterRes())
        }
        Text(
            text = footer,
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.textSecondary,
        )
        // Only one limit line is shown, checked in order: a status that forbids creating invites
        // wins, then full slots, then remaining slots. A limit of 0, including a null status,
        // shows none. For example, a limit of 3 with 3 invited gives 0 remaining and the full
        // message.
        if (status != null && !status.canCreateInvite) {
            Text(
                text = AlbumSharingCopy.sharedAlbumQuotaBlocked(),
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.textTertiary,
            )
        } else if (friendsInviteLimit > 0 && remainingSlots <= 0) {
            Text(
                text = stringResource(AlbumSharingCopy.inviteSlotsFullFooterRes(), friendsInviteLimit),
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.textTertiary,
            )
        } else if (friendsInviteLimit > 0 && remainingSlots > 0) {
            Text(
                text = stringResource(AlbumSharingCopy.inviteSlotsRemainingFooterRes(), remainingSlots, friendsInviteLimit),
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.textTertiary,
            )
        }

        SysaTraPrimaryButton(
            onClick = {
                // Without an active invite go straight to the share mode choice; otherwise confirm regenerating first.
                if (invite == null || !invite.active) {
                    showShareModeDialog = true
                } else {
                    showRegenerateDialog = true
                }
            },
            enabled = !isCreating && canCreateInvite,
        ) {
            // While creating, the button content becomes a spinner, and the button is disabled so
            // taps cannot reopen the dialogs.
            if (isCreating) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = SysaTraColors.surface,
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.IosShare,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = SysaTraColors.surface,
                    )
                    Text(stringResource(AlbumSharingCopy.generateInviteRes()))
                }
            }
        }

        // Revoke calls onRevokeInvite directly with no confirmation. It is shown only for an
        // active invite and disabled while creating or loading.
        if (invite != null && invite.active) {
            SysaTraSecondaryOutlinedButton(
                onClick = onRevokeInvite,
                enabled = !isCreating && !isLoading,
            ) {
                Text(
                    text = stringResource(AlbumSharingCopy.revokeInviteRes()),
                    color = SysaTraColors.primary,
                )
            }
        }
    }

    // Confirming regeneration calls no callback itself; it only opens the share-mode dialog, and
    // regeneration happens through whichever mode is then picked. Dismissing or cancelling here
    // ends the flow.
    if (showRegenerateDialog) {
        AlertDialog(
            onDismissRequest = { showRegenerateDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRegenerateDialog = false
                        showShareModeDialog = true
                    },
                ) { Text(stringResource(AlbumSharingCopy.regenerateInviteRes())) }
            },
            dismissButton = {
                TextButton(onClick = { showRegenerateDialog = false }) { Text(stringResource(AlbumSharingCopy.cancelRes())) }
            },
            title = { Text(stringResource(AlbumSharingCopy.regenerateInviteTitleRes())) },
            text = { Text(stringResource(AlbumSharingCopy.regenerateInviteMessageRes())) },
        )
    }

    // A plain Dialog with a custom surface holds three mode buttons. Each clears the flag before
    // calling onShareInviteClick, so the dialog closes on the next recomposition whatever the
    // callback does. Dismissing sends no mode.
    if (showShareModeDialog) {
        Dialog(onDismissRequest = { showShareModeDialog = false }) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = SysaTraColors.surface,
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(AlbumSharingCopy.shareModeTitleRes()),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = SysaTraColors.textPrimary,
                    )
                    Text(
                        text = stringResource(AlbumSharingCopy.shareModeMessageRes()),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary,
                    )
                    // The options appear in this order: friend, group, poster. They map to
                    // FriendPrivate, GroupAuto and Poster respectively.
                    ShareModeOptionButton(
                        label = stringResource(AlbumSharingCopy.shareToFriendRes()),
                        onClick = {
                            showShareModeDialog = false
                            onShareInviteClick(AlbumInviteShareMode.FriendPrivate)
                        },
                    )
                    ShareModeOptionButton(
                        label = stringResource(AlbumSharingCopy.shareToGroupRes()),
                        onClick = {
                            showShareModeDialog = false
                            onShareInviteClick(AlbumInviteShareMode.GroupAuto)
                        },
                    )
                    ShareModeOptionButton(
                        label = stringResource(AlbumSharingCopy.shareGeneratePosterRes()),
                        onClick = {
                            showShareModeDialog = false
                            onShareInviteClick(AlbumInviteShareMode.Poster)
                        },
                    )
                }
            }
        }
    }
}

/**
 * A full-width tappable option. The Surface onClick overload makes the whole rounded area the
 * touch target, and the text fills the width so its centering spans the button.
 */
@Composable
private fun ShareModeOptionButton(
    label: String,
    onClick: () -> Unit,
) {
    // The tinted border colour at reduced alpha matches the participant dividers, giving the
    // options a light filled look inside the dialog surface.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.border.copy(alpha = 0.45f),
    ) {
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            color = SysaTraColors.primary,
        )
    }
}

/**
 * One participant entry: a gradient avatar with an initial, the name, an optional joined line and
 * a role label, plus an overflow menu for non-owners. Menu items never act directly. Each sets a
 * confirm flag, and only the confirm button of the matching dialog calls onSetRole or onRemove
 * with the participant's userId.
 */
@Composable
private fun ParticipantRow(
    participant: AlbumParticipantDto,
    index: Int,
    onSetRole: (String, String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // The role is lowercased before comparison, so "Owner" or "VIEWER" still match. The label
    // lookup below still receives the raw role.
    val normalizedRole = participant.role.lowercase()
    val isOwner = normalizedRole == "owner"
    // The flags live per row through remember, so opening one row's menu or dialog does not affect
    // other rows.
    var menuExpanded by remember { mutableStateOf(false) }
    var confirmContributor by remember { mutableStateOf(false) }
    var confirmViewer by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar colour depends only on list index, so the same participant can change colour if
        // the list order changes.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(avatarGradient(index)),
            contentAlignment = Alignment.Center,
        ) {
            // The initial comes from AlbumSharingCopy and is drawn in white over the gradient
            // regardless of theme.
            Text(
                text = AlbumSharingCopy.participantInitial(participant),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
            )
        }
        // weight(1f) lets the text column take the remaining width, so long names are ellipsised
        // on one line instead of pushing the menu icon off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = participant.displayName,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null result from the formatter omits the joined line instead of leaving a blank
            // one.
            val joinedLine = AlbumSharingDateFormat.formatJoinedLine(participant.joinedAt)
            if (joinedLine != null) {
                Text(
                    text = joinedLine,
                    style = MaterialTheme.typography.labelSmall,
                    color = SysaTraColors.textSecondary,
                )
            }
            // This receives the role as stored, not the lowercased copy, so any casing handling
            // for the label happens inside participantRoleLabelRes.
            Text(
                text = stringResource(AlbumSharingCopy.participantRoleLabelRes(participant.role)),
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.textSecondary,
            )
        }
        // Owner rows get no menu at all, so the owner cannot be demoted or removed from this UI.
        if (!isOwner) {
            Box {
                // The clickable sits on the 24dp icon itself, so the touch target is only that
                // size; the Box anchors the dropdown to the icon.
                Icon(
                    imageVector = Icons.Filled.MoreHoriz,
                    contentDescription = stringResource(R.string.albums_member_permissions),
                    tint = SysaTraColors.textSecondary,
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { menuExpanded = true },
                )
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                ) {
                    // Only viewer and contributor get a role toggle; any other non-owner role
                    // shows just the remove item.
                    when (normalizedRole) {
                        "viewer" -> {
                            DropdownMenuItem(
                                text = { Text(stringResource(AlbumSharingCopy.roleActionPromoteRes())) },
                                onClick = {
                                    menuExpanded = false
                                    confirmContributor = true
                                },
                            )
                        }

                        "contributor" -> {
                            DropdownMenuItem(
                                text = { Text(stringResource(AlbumSharingCopy.roleActionDemoteRes())) },
                                onClick = {
                                    menuExpanded = false
                                    confirmViewer = true
                                },
                            )
                        }
                    }
                    // Remove is offered for every non-owner role, after any role toggle.
                    DropdownMenuItem(
                        text = { Text(stringResource(AlbumSharingCopy.roleActionRemoveRes())) },
                        onClick = {
                            menuExpanded = false
                            confirmRemove = true
                        },
                    )
                }
            }
        }
    }

    // Promotion sends the lowercase literal "contributor" whatever casing the data used, and the
    // dialog is closed before the callback runs.
    if (confirmContributor) {
        AlertDialog(
            onDismissRequest = { confirmContributor = false },
            title = { Text(stringResource(AlbumSharingCopy.promoteTitleRes())) },
            text = { Text(stringResource(AlbumSharingCopy.promoteMessageRes())) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmContributor = false
                        onSetRole(participant.userId, "contributor")
                    },
                ) { Text(stringResource(AlbumSharingCopy.confirmRes())) }
            },
            dismissButton = {
                TextButton(onClick = { confirmContributor = false }) { Text(stringResource(AlbumSharingCopy.cancelRes())) }
            },
        )
    }
    // Demotion mirrors promotion, sending the literal "viewer".
    if (confirmViewer) {
        AlertDialog(
            onDismissRequest = { confirmViewer = false },
            title = { Text(stringResource(AlbumSharingCopy.demoteTitleRes())) },
            text = { Text(stringResource(AlbumSharingCopy.demoteMessageRes())) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmViewer = false
                        onSetRole(participant.userId, "viewer")
                    },
                ) { Text(stringResource(AlbumSharingCopy.confirmRes())) }
            },
            dismissButton = {
                TextButton(onClick = { confirmViewer = false }) { Text(stringResource(AlbumSharingCopy.cancelRes())) }
            },
        )
    }
    // The removal dialog names the participant in its message through displayName. Confirm calls
    // onRemove with userId; dismiss or cancel does nothing.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text(stringResource(AlbumSharingCopy.removeTitleRes())) },
            text = { Text(stringResource(AlbumSharingCopy.removeMessageRes(), participant.displayName)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemove = false
                        onRemove(participant.userId)
                    },
                ) { Text(stringResource(AlbumSharingCopy.removeConfirmRes())) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text(stringResource(AlbumSharingCopy.cancelRes())) }
            },
        )
    }
}

/**
 * Picks a two-colour linear gradient from a fixed list of four pairs, cycling by index.
 */
private fun avatarGradient(index: Int): Brush {
    val pair = listOf(
        0xFF7B95A8L to 0xFF5A7588L,
        0xFF9AB5A0L to 0xFF4A8F6AL,
        0xFF9A8B7EL to 0xFF6B5E52L,
        0xFFC4774AL to 0xFFA66239L,
    )
    // The modulo wraps the index: with 4 pairs, index 5 selects pair 1 and index 4 selects pair 0.
    val selected = pair[index % pair.size]
    return Brush.linearGradient(colors = listOf(Color(selected.first), Color(selected.second)))
}
