/*
 * Shows a "more" icon button that opens a dropdown of album actions, with each group of rows
 * switched on by a boolean flag or a nullable callback from the caller. One remembered flag holds
 * whether the menu is open. The icon button sets it, dismissal clears it, and every row except the
 * sort rows clears it before calling its callback. Rows appear in a fixed order: leading actions,
 * sort options, cover status, an always-present browse section, then the optional original-request
 * and album sections. A divider is drawn only when a group above it has actually rendered, and
 * small private composables share the row, label and divider styling.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

/**
 * The menu holds no album data itself. Every row's visibility comes from a parameter and every
 * action is forwarded to a callback, so the caller owns all album state, including sortOrder and
 * the cover mode.
 */
@Composable
fun AlbumDetailTopBarMenu(
    canAddPhotos: Boolean,
    showRescanImport: Boolean,
    showAiRules: Boolean,
    /** AI ルール項目のタイトルを on / off のどちらで出すか。 */
    aiRulesOn: Boolean,
    showOriginalRequestsInbox: Boolean,
    showRequestOriginal: Boolean,
    showSortOptions: Boolean,
    showAlbumSettings: Boolean,
    showEventAutoCollect: Boolean = false,
    showAlbumInfo: Boolean,
    /** onLeaveShared が渡されている場合のみ退出項目を出す。 */
    showLeaveShared: Boolean,
    showAddToHome: Boolean = false,
    showEditDescription: Boolean = false,
    showCoverStatus: Boolean = false,
    isCoverManual: Boolean = false,
    showMosaic: Boolean = true,
    pendingInboxCount: Int = 0,
    sortOrder: AlbumSortOrder,
    onEnterSelectionMode: () -> Unit,
    onAddPhotos: () -> Unit,
    onRescanImport: () -> Unit,
    onAiRules: () -> Unit,
    onSortOrderSelected: (AlbumSortOrder) -> Unit,
    onAlbumSettings: () -> Unit,
    onEventAutoCollect: () -> Unit = {},
    onAlbumInfo: () -> Unit,
    onExportToSystemAlbum: () -> Unit,
    onOriginalRequestsInbox: () -> Unit,
    onRequestOriginal: () -> Unit,
    onAddToHome: () -> Unit = {},
    onEditDescription: () -> Unit = {},
    onRestoreAutoCover: () -> Unit = {},
    onMosaic: () -> Unit = {},
    onLeaveShared: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The menu starts closed. Because the flag is held with remember, it survives recomposition,
    // but rememberSaveable is not used, so it is not kept across recreation of the hosting UI.
    var expanded by remember { mutableStateOf(false) }
    // Whether "add photos" appears is decided by AlbumDetailMenuPolicy from canAddPhotos, not by
    // canAddPhotos directly.
    val showsAddPhotosInMenu = AlbumDetailMenuPolicy.showsAddPhotosInMenu(canAddPhotos)
    // Leave-shared counts only when both the flag and the callback are present, matching the check
    // at the leave row. This way the "album" header is never drawn over an empty section when
    // showLeaveShared is true but onLeaveShared is null.
    val hasAlbumSectionItems = showAiRules || showRescanImport || showEventAutoCollect ||
        (showLeaveShared && onLeaveShared != null)
    val hasOriginalSectionItems = showOriginalRequestsInbox || showRequestOriginal
    // This must list exactly the four flags of the rows rendered first. A leading row added
    // without updating it would lose the divider before the sort rows and before the cover status.
    val hasLeadingItems = showAddToHome || showAlbumSettings || showAlbumInfo || showEditDescription

    IconButton(
        onClick = { expanded = true },
        modifier = modifier,
    ) {
        Icon(
            imageVector = Icons.Outlined.MoreVert,
            contentDescription = stringResource(com.sysatra.app.R.string.common_menu),
            tint = SysaTraColors.onBackground,
            modifier = Modifier.size(15.dp),
        )
    }
    // The width is clamped to between 188 and 248 dp. A tonal elevation of zero keeps the
    // container at the plain surface colour, and the 8 dp shadow alone separates it from the
    // screen.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = { expanded = false },
        modifier = Modifier.widthIn(min = 188.dp, max = 248.dp),
        shape = RoundedCornerShape(12.dp),
        containerColor = SysaTraColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
    ) {
        if (showAddToHome) {
            AlbumOverflowMenuItem(
                text = stringResource(AlbumDetailMenuCopy.addToHomeRes()),
                icon = Icons.Outlined.Home,
                onClick = {
                    expanded = false
                    onAddToHome()
                },
            )
        }
        if (showAlbumSettings) {
            AlbumOverflowMenuItem(
                text = stringResource(AlbumDetailMenuCopy.albumSettingsRes()),
                icon = Icons.Outlined.Tune,
                onClick = {
                    expanded = false
                    onAlbumSettings()
                },
            )
        }
        if (showAlbumInfo) {
            AlbumOverflowMenuItem(
                text = stringResource(AlbumDetailMenuCopy.albumInfoRes()),
                icon = Icons.Outlined.Info,
                onClick = {
                    expanded = false
                    onAlbumInfo()
                },
            )
        }
        if (showEditDescription) {
            AlbumOverflowMenuItem(
                text = stringResource(AlbumDetailMenuCopy.menuEditDescriptionRes()),
                icon = Icons.AutoMirrored.Outlined.MenuBook,
                onClick = {
                    expanded = false
                    onEditDescription()
                },
            )
        }
        if (showSortOptions) {
            // No divider is drawn when the sort rows are the first thing in the menu.
            if (hasLeadingItems) AlbumOverflowDivider()
            // One row is drawn per enum entry, in declaration order, and only the entry equal to
            // sortOrder gets the check mark. Choosing a row does not close the menu, so the mark
            // moves only after the caller passes back the new sortOrder.
            AlbumSortOrder.entries.forEach { order ->
                AlbumOverflowMenuItem(
                    text = stringResource(order.titleRes()),
                    icon = null,
                    onClick = { onSortOrderSelected(order) },
                    selected = order == sortOrder,
                )
            }
        }
        if (showCoverStatus) {
            // The divider appears if either the leading rows or the sort rows were rendered above.
            // For example, with only showCoverStatus true, no divider is drawn.
            if (hasLeadingItems || showSortOptions) AlbumOverflowDivider()
            // The status line always shows the current cover mode. The restore-to-auto row below
            // is offered only in manual mode, since in auto mode there is nothing to restore.
            if (isCoverManual) {
                AlbumOverflowStatusLabel(stringResource(AlbumDetailMenuCopy.coverStatusManualRes()))
            } else {
                AlbumOverflowStatusLabel(stringResource(AlbumDetailMenuCopy.coverStatusAutoRes()))
            }
            if (isCoverManual) {
                AlbumOverflowMenuItem(
                    text = stringResource(AlbumDetailMenuCopy.coverRestoreAutoRes()),
                    icon = Icons.AutoMirrored.Outlined.Undo,
                    onClick = {
                        expanded = false
                        onRestoreAutoCover()
                    },
                )
            }
        }
        // The browse section is always rendered, so the menu is never empty. It gets a divider
        // only when at least one of the three optional groups above it was shown.
        if (hasLeadingItems || showSortOptions || showCoverStatus) AlbumOverflowDivider()
        AlbumOverflowSectionLabel(stringResource(AlbumDetailMenuCopy.menuSectionBrowseRes()))
        // "Select photos" has no flag and is always present.
        AlbumOverflowMenuItem(
            text = stringResource(AlbumDetailMenuCopy.menuSelectPhotosRes()),
            icon = Icons.Outlined.CheckCircle,
            onClick = {
                expanded = false
                onEnterSelectionMode()
            },
        )
        if (showsAddPhotosInMenu) {
            AlbumOverflowMenuItem(
                text = stringResource(R.string.album_detail_add_photos),
                icon = Icons.Outlined.PhotoLibrary,
                onClick = {
                    expanded = false
                    onAddPhotos()
                },
            )
        }
        // Export is always present, like "select photos", and is not gated by any flag.
        AlbumOverflowMenuItem(
            text = stringResource(AlbumExportCopy.menuExportRes()),
            icon = Icons.Outlined.FileDownload,
            onClick = {
                expanded = false
                onExportToSystemAlbum()
            },
        )
        if (showMosaic) {
            AlbumOverflowMenuItem(
                text = stringResource(AlbumDetailMenuCopy.menuMosaicRes()),
                icon = Icons.Outlined.Collections,
                onClick = {
                    expanded = false
                    onMosaic()
                },
            )
        }
        if (hasOriginalSectionItems) {
            // The divider is drawn unconditionally here because the browse section above is always
            // rendered.
            AlbumOverflowDivider()
            AlbumOverflowSectionLabel(stringResource(AlbumDetailMenuCopy.menuSectionOriginalRes()))
            if (showOriginalRequestsInbox) {
                AlbumOverflowMenuItem(
                    text = originalInboxMenuTitle(pendingInboxCount),
                    icon = Icons.Outlined.Inbox,
                    onClick = {
                        expanded = false
                        onOriginalRequestsInbox()
                    },
                )
            }
            if (showRequestOriginal) {
                AlbumOverflowMenuItem(
                    text = stringResource(AlbumDetailSelectionCopy.actionRequestOriginalRes()),
                    icon = Icons.Outlined.FileDownload,
                    onClick = {
                        expanded = false
                        onRequestOriginal()
                    },
                )
            }
        }
        // 「アルバム」節：AI ルール・自動収集・再スキャン・共有アルバムからの退出
        if (hasAlbumSectionItems) {
            // As with the original-request section, the browse section above guarantees that this
            // divider separates two non-empty groups.
            AlbumOverflowDivider()
            AlbumOverflowSectionLabel(stringResource(AlbumDetailMenuCopy.menuSectionAlbumRes()))
            if (showAiRules) {
                // Only the title depends on aiRulesOn. Both titles trigger the same onAiRules
                // callback.
                val label = if (aiRulesOn) {
                    stringResource(AlbumAIRuleCopy.menuTitleOnRes())
                } else {
                    stringResource(AlbumAIRuleCopy.menuTitleOffRes())
                }
                AlbumOverflowMenuItem(
                    text = label,
                    icon = Icons.Outlined.AutoAwesome,
                    onClick = {
                        expanded = false
                        onAiRules()
                    },
                )
            }
            if (showEventAutoCollect) {
                AlbumOverflowMenuItem(
                    text = stringResource(EventAlbumCopy.menuAutoCollectRes()),
                    icon = Icons.Outlined.Sync,
                    onClick = {
                        expanded = false
                        onEventAutoCollect()
                    },
                )
            }
            if (showRescanImport) {
                AlbumOverflowMenuItem(
                    text = stringResource(AlbumImportCopy.rescanMenuRes()),
                    icon = Icons.Outlined.Refresh,
                    onClick = {
                        expanded = false
                        onRescanImport()
                    },
                )
            }
            // Checking for null here also lets the lambda call onLeaveShared directly, since a
            // parameter is stable for smart casting. The error tint colours both the icon and the
            // text of this row red.
            if (showLeaveShared && onLeaveShared != null) {
                AlbumOverflowMenuItem(
                    text = stringResource(AlbumLeaveSharedCopy.menuItemRes()),
                    icon = Icons.AutoMirrored.Outlined.Logout,
                    onClick = {
                        expanded = false
                        onLeaveShared()
                    },
                    tint = SysaTraColors.error,
                )
            }
        }
    }
}

/**
 * The resource id is chosen from count by AlbumDetailMenuCopy. The count is passed as a format
 * argument only when it is positive. For example, 3 yields the id for 3 formatted with 3, while 0
 * or any negative value formats with no argument.
 */
@Composable
private fun originalInboxMenuTitle(count: Int): String =
    if (count > 0) {
        stringResource(AlbumDetailMenuCopy.originalInboxMenuTitleRes(count), count)
    } else {
        stringResource(AlbumDetailMenuCopy.originalInboxMenuTitleRes(count))
    }

@Composable
private fun AlbumOverflowSectionLabel(text: String) {
    // The label has no bottom padding, so it sits directly on the first row of its section.
    Text(
        text = text,
        modifier = Modifier.padding(start = 12.dp, top = 2.dp, end = 12.dp, bottom = 0.dp),
        color = SysaTraColors.textTertiary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 14.sp,
    )
}

@Composable
private fun AlbumOverflowStatusLabel(text: String) {
    // This uses the same small tertiary text as the section label, but with symmetric 4 dp
    // vertical padding, so it reads as a standalone line rather than a header.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = SysaTraColors.textTertiary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 14.sp,
    )
}

@Composable
private fun AlbumOverflowDivider() {
    // The border colour is drawn at 85% alpha with only 1 dp of space above and below, keeping the
    // dense menu compact.
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 1.dp),
        color = SysaTraColors.border.copy(alpha = 0.85f),
    )
}

@Composable
private fun AlbumOverflowMenuItem(
    text: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    selected: Boolean = false,
    tint: Color = SysaTraColors.textSecondary,
) {
    // Because clickable comes before padding, the whole row including its padding is the tap
    // target, and the row is at least 30 dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 30.dp)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = tint.copy(alpha = 0.72f),
            )
        } else {
            // Rows without an icon, such as the sort rows, reserve the same 14 dp so their text
            // lines up with the rows that have icons.
            Spacer(modifier = Modifier.size(14.dp))
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = tint,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 16.sp,
        )
        // The check mark is purely visual, with no content description. Selection is conveyed only
        // for rows called with selected set to true.
        if (selected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = SysaTraColors.primary,
            )
        }
    }
}
