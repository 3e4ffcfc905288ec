/*
 * Compose building blocks for the albums home screen: a grid tile that stacks a cover, overlay
 * badges, a title and a subtitle; an interactive wrapper that adds tap and long-press handling; a
 * banner offering to import system albums; a skeleton tile; a "view all" entry row; and a section
 * shown while AI suggestions are pending. The interactive wrapper works out which context actions
 * apply and passes both a click modifier and the menu content down into AlbumGridTile. The tile
 * draws that content inside its cover Box, so the dropdown is anchored to the cover. The only
 * local state is the menu's open flag, held per album id. Each menu item closes the menu before it
 * runs its action. The file-level opt-in to the experimental foundation API covers every
 * composable here.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumAudienceBadge
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumVisibilityBadgeLabel
import com.sysatra.core.model.AudienceBadgeStructure
import com.sysatra.core.model.SharedParticipationRole
import com.sysatra.core.model.canDeleteOnDevice
import com.sysatra.core.model.canLeaveSharedAlbum
import com.sysatra.core.model.sharedParticipationRole

/**
 * Accent shared by the AI-pending section, used at several alphas for the header text, the card
 * fill, the border and the chip.
 */
private val AiAccent = Color(0xFF7F77DD)

/**
 * Renders one album tile: a cover Box with overlays, then a title and a subtitle. The caller's
 * modifier goes on the outer Column, so a click modifier passed in covers the cover, the title and
 * the subtitle alike. Optional content is drawn inside the cover Box with its BoxScope, after
 * every built-in overlay, so it sits on top of them.
 */
@Composable
fun AlbumGridTile(
    album: AlbumDto,
    modifier: Modifier = Modifier,
    coverPresentation: AlbumCoverPresentation = AlbumCoverPresentation.Placeholder,
    showCoverLoading: Boolean = false,
    processingCount: Int = 0,
    lifecycleCounts: AlbumLifecycleCounts = AlbumLifecycleCounts(),
    extraCount: Int? = null,
    printCounts: AlbumPrintCounts? = null,
    subtitleNote: String = "",
    content: (@Composable BoxScope.() -> Unit)? = null,
) {
    // Stacks the cover box, the title and the subtitle, 8dp apart.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.fillMaxWidth()) {
            // The cover shown may differ from the one passed in, so later steps work from
            // effectiveCover and not from coverPresentation.
            val coverIsFilled = coverPresentation.isConcrete
            // A spinner replaces the cover only when loading is requested, the cover is not
            // concrete, and it is neither Placeholder nor already Loading. For example,
            // showCoverLoading = true with a Placeholder leaves the Placeholder in place. The same
            // flag with any other non-concrete presentation becomes Loading.
            val showThumbnailSpinner =
                showCoverLoading &&
                    !coverIsFilled &&
                    coverPresentation !is AlbumCoverPresentation.Placeholder &&
                    coverPresentation !is AlbumCoverPresentation.Loading
            val effectiveCover =
                if (showThumbnailSpinner) {
                    AlbumCoverPresentation.Loading
                } else {
                    coverPresentation
                }
            AlbumCoverView(
                presentation = effectiveCover,
            )
            // The visibility badge sits top-left and only appears when
            // AlbumVisibilityBadgeLabel.shouldShow(album) allows it. The lifecycle badge row below
            // always goes top-right.
            if (AlbumVisibilityBadgeLabel.shouldShow(album)) {
                AlbumVisibilityBadge(
                    album = album,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp),
                )
            }
            // Processing count goes in as the shared-new count, next to the AI-suggest and sync
            // counts.
            AlbumLifecycleBadgeRow(
                sharedNewCount = processingCount,
                aiSuggestCount = lifecycleCounts.aiSuggestCount,
                syncPendingCount = lifecycleCounts.syncPendingCount,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
            )
            // Invoked last and with this BoxScope, so caller content can use align and draws over
            // the cover and badges. AlbumGridTileInteractive uses this slot to place its dropdown
            // menu.
            content?.invoke(this)
        }
        // The title is capped at two lines, the same as the subtitle below.
        Text(
            text = album.title,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = SysaTraColors.textPrimary,
            maxLines = 2,
        )
        // extraCount is shown as the group count. A null value leaves that part to
        // albumGridSubtitle. subtitleNote carries the stored rolling album id.
        Text(
            text = albumGridSubtitle(
                album = album,
                sharedNewCount = processingCount,
                lifecycle = lifecycleCounts,
                groupCount = extraCount,
                printCounts = printCounts,
                storedRollingAlbumId = subtitleNote,
            ),
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.textSecondary,
            maxLines = 2,
        )
    }
}

/** Album tile that opens a long-press menu for pin / add-to-home / hide / delete / leave when any of them applies. */
@Composable
fun AlbumGridTileInteractive(
    album: AlbumDto,
    coverPresentation: AlbumCoverPresentation,
    processingCount: Int,
    lifecycleCounts: AlbumLifecycleCounts,
    showCoverLoading: Boolean,
    extraCount: Int? = null,
    printCounts: AlbumPrintCounts? = null,
    onClick: () -> Unit,
    onDelete: ((AlbumDto) -> Unit)? = null,
    onLeave: ((AlbumDto) -> Unit)? = null,
    onHide: ((AlbumDto) -> Unit)? = null,
    onPin: ((AlbumDto) -> Unit)? = null,
    onAddToHome: ((AlbumDto) -> Unit)? = null,
    canDelete: (AlbumDto) -> Boolean = { it.canDeleteOnDevice() },
    canLeave: (AlbumDto) -> Boolean = { it.canLeaveSharedAlbum() },
    canHide: (AlbumDto) -> Boolean = { false },
    isPinned: (AlbumDto) -> Boolean = { false },
    canPinMore: Boolean = true,
    showPinAction: Boolean = false,
    subtitleNote: String = "",
) {
    // Keyed on album.id, so if this slot starts showing a different album the menu state resets to
    // closed and is not carried over.
    var showMenu by remember(album.id) { mutableStateOf(false) }
    // A pinned album can always be unpinned; pinning needs a free slot.
    val hasPin = showPinAction && onPin != null && (isPinned(album) || canPinMore)
    // Each action counts only when its predicate passes and its callback is non-null. That way the
    // menu never lists an item whose tap would do nothing.
    val hasHide = canHide(album) && onHide != null
    val hasDelete = canDelete(album) && onDelete != null
    val hasLeave = canLeave(album) && onLeave != null
    // Add-to-home also depends on RollingAlbum.canPinFeedWidget, which is given subtitleNote along
    // with the album.
    val hasHome = onAddToHome != null && RollingAlbum.canPinFeedWidget(album, subtitleNote)
    // When no action applies, the tile gets a plain click and no menu content, so a long press
    // does nothing special.
    val hasMenu = hasPin || hasHome || hasHide || hasDelete || hasLeave

    AlbumGridTile(
        album = album,
        coverPresentation = coverPresentation,
        showCoverLoading = showCoverLoading,
        processingCount = processingCount,
        lifecycleCounts = lifecycleCounts,
        extraCount = extraCount,
        printCounts = printCounts,
        subtitleNote = subtitleNote,
        modifier = if (hasMenu) {
            // A tap still opens the album, and a long press only flips showMenu. The menu itself
            // is rendered through the content slot below.
            Modifier.combinedClickable(
                onClick = onClick,
                onLongClick = { showMenu = true },
            )
        } else {
            Modifier.clickable(onClick = onClick)
        },
        content = if (hasMenu) {
            {
                // isPinned(album) is evaluated again here to choose between the pin and unpin
                // labels. The ?.invoke calls are redundant guards, because each item is shown only
                // when its callback was non-null.
                AlbumGridContextMenu(
                    expanded = showMenu,
                    onDismiss = { showMenu = false },
                    showPin = hasPin,
                    isPinned = isPinned(album),
                    showAddToHome = hasHome,
                    showHide = hasHide,
                    showDelete = hasDelete,
                    showLeave = hasLeave,
                    onPin = { onPin?.invoke(album) },
                    onAddToHome = { onAddToHome?.invoke(album) },
                    onHide = { onHide?.invoke(album) },
                    onDelete = { onDelete?.invoke(album) },
                    onLeave = { onLeave?.invoke(album) },
                )
            }
        } else {
            null
        },
    )
}

/**
 * Draws the menu items in a fixed order: pin, add to home, an optional divider, then hide, delete
 * and leave. Each item calls onDismiss before its action, so the menu state is closed before the
 * caller reacts, for example by opening a confirm dialog or removing the album.
 */
@Composable
private fun AlbumGridContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    showPin: Boolean,
    isPinned: Boolean,
    showAddToHome: Boolean,
    showHide: Boolean,
    showDelete: Boolean,
    showLeave: Boolean,
    onPin: () -> Unit,
    onAddToHome: () -> Unit,
    onHide: () -> Unit,
    onDelete: () -> Unit,
    onLeave: () -> Unit,
) {
    // Divider only between the neutral group and the destructive group when both are present.
    val showSeparator = (showPin || showAddToHome) && (showHide || showDelete || showLeave)
    // Width is clamped to 156–228dp, and the menu is nudged 8dp right and 4dp up from its anchor
    // in the cover box.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(min = 156.dp, max = 228.dp),
        offset = DpOffset(x = 8.dp, y = (-4).dp),
        shape = RoundedCornerShape(14.dp),
        containerColor = SysaTraColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 10.dp,
    ) {
        if (showPin) {
            // One item serves both directions. The label shows unpin for an album that is already
            // pinned and pin otherwise, and the same onPin callback runs either way.
            AlbumGridContextMenuItem(
                text = if (isPinned) stringResource(AlbumPinnedCopy.unpinRes()) else stringResource(AlbumPinnedCopy.pinRes()),
                icon = Icons.Outlined.PushPin,
                onClick = { onDismiss(); onPin() },
            )
        }
        if (showAddToHome) {
            AlbumGridContextMenuItem(
                text = stringResource(RollingAlbumCopy.addToHomeRes()),
                icon = Icons.Outlined.Home,
                onClick = { onDismiss(); onAddToHome() },
            )
        }
        // Example: pin and delete both shown gives a divider, while delete alone or pin alone
        // gives none.
        if (showSeparator) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 2.dp),
                color = SysaTraColors.border.copy(alpha = 0.85f),
            )
        }
        // The hide, delete and leave items use the error tint for both icon and text, which marks
        // them apart from the neutral group.
        if (showHide) {
            AlbumGridContextMenuItem(
                text = stringResource(AlbumHidePhotosAndDeleteCopy.actionRes()),
                icon = Icons.Outlined.VisibilityOff,
                tint = SysaTraColors.error,
                onClick = { onDismiss(); onHide() },
            )
        }
        if (showDelete) {
            AlbumGridContextMenuItem(
                text = stringResource(R.string.albums_delete_album),
                icon = Icons.Outlined.Delete,
                tint = SysaTraColors.error,
                onClick = { onDismiss(); onDelete() },
            )
        }
        if (showLeave) {
            AlbumGridContextMenuItem(
                text = stringResource(AlbumLeaveSharedCopy.menuItemRes()),
                icon = Icons.AutoMirrored.Outlined.Logout,
                tint = SysaTraColors.error,
                onClick = { onDismiss(); onLeave() },
            )
        }
    }
}

/**
 * One clickable row per menu item, at least 36dp tall, with the whole row as the hit area. The
 * icon uses the text tint at 0.78 alpha and has no content description, because the text beside it
 * already labels it.
 */
@Composable
private fun AlbumGridContextMenuItem(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit,
    tint: Color = SysaTraColors.textPrimary,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 36.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = tint.copy(alpha = 0.78f),
        )
        Text(
            text = text,
            color = tint,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Warning-tinted card with a title, a body and two text actions, import and later. The banner
 * never decides when it is hidden. It only reports the user's choice through onImport or
 * onDismiss.
 */
@Composable
fun SystemAlbumImportBanner(
    count: Int,
    onImport: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.warning.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, SysaTraColors.warning.copy(alpha = 0.35f)),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = stringResource(R.string.albums_system_banner_title),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = SysaTraColors.textPrimary,
            )
            // The count-formatted body is used only when count > 1. A count of 1, 0 or a negative
            // value all fall back to the generic body without a number.
            Text(
                text = if (count > 1) {
                    stringResource(R.string.albums_system_banner_body_count, count)
                } else {
                    stringResource(R.string.albums_system_banner_body)
                },
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both actions are plain texts made clickable without a ripple, so a tap gives no
                // visual press feedback.
                Text(
                    text = stringResource(R.string.albums_system_banner_action),
                    modifier = Modifier.clickableWithoutRipple(onImport),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.primary,
                )
                Text(
                    text = stringResource(R.string.albums_system_banner_later),
                    modifier = Modifier.clickableWithoutRipple(onDismiss),
                    style = MaterialTheme.typography.labelMedium,
                    color = SysaTraColors.textTertiary,
                )
            }
        }
    }
}

/**
 * A composable extension because it must remember its interaction source. Each call site keeps its
 * own source across recompositions, and indication = null removes the ripple.
 */
@Composable
private fun Modifier.clickableWithoutRipple(onClick: () -> Unit): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return this.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

/**
 * Pill badge with an icon and a one-line label. A null participation role is treated as OWNER,
 * which makes an album with no role info take the owner branch when the icon is chosen.
 */
@Composable
private fun AlbumVisibilityBadge(album: AlbumDto, modifier: Modifier = Modifier) {
    val role = album.sharedParticipationRole() ?: SharedParticipationRole.OWNER
    val label = AlbumVisibilityBadgeLabel.format(album)
    val icon = audienceBadgeIcon(album, role)

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = SysaTraColors.surface.copy(alpha = 0.92f),
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = SysaTraColors.primary,
            )
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.textPrimary,
                maxLines = 1,
            )
        }
    }
}

/**
 * Picks the badge icon. If the album has an audience summary with an audience, contributors and
 * viewers always get the Collections icon. Any other role gets an icon from the rendered badge
 * structure. Without such a summary, the raw visibility string decides. For example, visibility
 * "FRIENDS" matches case-insensitively and gives People, while anything else gives Collections.
 */
private fun audienceBadgeIcon(
    album: AlbumDto,
    role: SharedParticipationRole,
): ImageVector {
    val summary = album.audienceSummary
    if (summary != null && summary.hasAudience) {
        if (role != SharedParticipationRole.CONTRIBUTOR && role != SharedParticipationRole.VIEWER) {
            val structure = AlbumAudienceBadge.render(summary, role).structure
            // An exhaustive when with no else branch: Family maps to Collections, and both Friends
            // and Group map to People. A new AudienceBadgeStructure subtype would need its own
            // branch here.
            return when (structure) {
                AudienceBadgeStructure.Family -> Icons.Filled.Collections
                AudienceBadgeStructure.Friends -> Icons.Outlined.People
                is AudienceBadgeStructure.Group -> Icons.Outlined.People
            }
        }
        return Icons.Filled.Collections
    }
    if (album.visibility.equals("friends", ignoreCase = true)) return Icons.Outlined.People
    return Icons.Filled.Collections
}

/**
 * Grey placeholder laid out like AlbumGridTile. The cover has aspectRatio 0.75 (width over
 * height), so a 120dp-wide tile gets a 160dp-tall block. The title bar is 72% of the width and the
 * subtitle bar 50%, and the subtitle bar is a little lighter.
 */
@Composable
fun AlbumGridSkeletonTile(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(RoundedCornerShape(16.dp))
                .background(SysaTraColors.border.copy(alpha = 0.35f)),
        )
        Box(
            Modifier
                .fillMaxWidth(0.72f)
                .height(12.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(SysaTraColors.border.copy(alpha = 0.35f)),
        )
        Box(
            Modifier
                .fillMaxWidth(0.5f)
                .height(10.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(SysaTraColors.border.copy(alpha = 0.28f)),
        )
    }
}

/**
 * Full-width card that is clickable through Surface's onClick and shows the formatted total count.
 * The weighted text takes the spare width, which keeps the arrow at the trailing edge. The 32dp
 * circle is a tinted disc with no content.
 */
@Composable
fun AlbumsAllEntryRow(
    totalCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = SysaTraColors.surface.copy(alpha = 0.7f),
        border = BorderStroke(0.5.dp, SysaTraColors.border.copy(alpha = 0.5f)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                modifier = Modifier.size(32.dp),
                shape = CircleShape,
                color = SysaTraColors.primary.copy(alpha = 0.12f),
            ) {}
            Text(
                text = stringResource(R.string.albums_view_all_count, totalCount),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = SysaTraColors.textPrimary,
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = SysaTraColors.textSecondary.copy(alpha = 0.6f),
            )
        }
    }
}

/**
 * Placeholder section for AI album suggestions. The title and body strings depend on the phase,
 * and the row of four 52dp squares is drawn darker (0.45 alpha) while Scanning than in Paused or
 * Waiting (0.28).
 */
@Composable
fun AlbumsAIPendingSection(
    phase: AlbumsAIPendingPhase,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "✨",
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = stringResource(R.string.albums_ai_suggest_section),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = AiAccent,
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = AiAccent.copy(alpha = 0.06f),
            border = BorderStroke(1.dp, AiAccent.copy(alpha = 0.22f)),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(50),
                    color = AiAccent.copy(alpha = 0.12f),
                ) {}
                Text(
                    text = pendingTitle(phase),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
                Text(
                    text = pendingBody(phase),
                    style = MaterialTheme.typography.bodySmall,
                    color = SysaTraColors.textSecondary,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    repeat(4) {
                        Box(
                            modifier = Modifier
                                .size(52.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    SysaTraColors.border.copy(
                                        alpha = if (phase == AlbumsAIPendingPhase.Scanning) 0.45f else 0.28f,
                                    ),
                                ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps each pending phase to its title string. The when covers all three phases with no else, so a
 * new phase needs a branch here and in pendingBody.
 */
@Composable
private fun pendingTitle(phase: AlbumsAIPendingPhase): String {
    val resId = when (phase) {
        AlbumsAIPendingPhase.Scanning -> R.string.albums_ai_analyzing
        AlbumsAIPendingPhase.Paused -> R.string.albums_ai_paused
        AlbumsAIPendingPhase.Waiting -> R.string.albums_ai_placeholder_title
    }
    return stringResource(resId)
}

/**
 * Same per-phase mapping as pendingTitle, but for the body text under the title.
 */
@Composable
private fun pendingBody(phase: AlbumsAIPendingPhase): String {
    val resId = when (phase) {
        AlbumsAIPendingPhase.Scanning -> R.string.albums_ai_placeholder_scanning
        AlbumsAIPendingPhase.Paused -> R.string.albums_ai_placeholder_paused
        AlbumsAIPendingPhase.Waiting -> R.string.albums_ai_placeholder_body
    }
    return stringResource(resId)
}
