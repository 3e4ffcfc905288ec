/*
 * Bottom chrome for a photo-selection screen in three forms: a plain hint bar, a bar with a single
 * primary button, and a fuller chrome. The fuller chrome stacks an optional secondary button, the
 * primary button and a row of equal-width actions, with an optional "more" button at the end of
 * that row. Taps leave the chrome only through the callbacks the caller passes in. The internal
 * state is the overflow button's expanded flag, which it passes to its dropdown, and the
 * dropdown's open submenu. Choosing an action that has children swaps the dropdown's list for
 * those children instead of running the action.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.common.PhotoGridSelectionBottomAction
import com.sysatra.feature.common.R
import com.sysatra.feature.socialpublish.domain.SocialDraftJoinCTAPolicy

/**
 * Draws a divider over one line of hint text on the surface colour. navigationBarsPadding keeps
 * the text above the system navigation bar. The default hint is read with stringResource, which
 * works as a default value because this function is itself composable.
 */
@Composable
fun SocialPublishSelectionHintBar(
    hint: String = stringResource(R.string.photo_grid_selection_empty_hint),
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(SysaTraColors.surface)
            .navigationBarsPadding(),
    ) {
        HorizontalDivider(color = SysaTraColors.border)
        Text(
            text = hint,
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
        )
    }
}

@Composable
fun SocialPublishSelectionPrimaryBar(
    onPublish: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    primaryLabel: String = stringResource(SocialDraftJoinCTAPolicy.titleRes(false)),
) {
    // Passes empty secondary and overflow lists, so the bottom action row is never composed and
    // only the primary button shows.
    SocialPublishSelectionBottomChrome(
        primaryLabel = primaryLabel,
        onPrimary = onPublish,
        primaryEnabled = enabled,
        secondaryActions = emptyList(),
        modifier = modifier,
    )
}

/**
 * Lays out, from top to bottom, the optional secondary button, the primary button and the action
 * row, with 8dp between each. All buttons share a 44 minimum height so the stack stays even.
 */
@Composable
fun SocialPublishSelectionBottomChrome(
    primaryLabel: String,
    onPrimary: () -> Unit,
    primaryEnabled: Boolean,
    secondaryActions: List<PhotoGridSelectionBottomAction>,
    overflowActions: List<SocialPublishSelectionOverflowAction> = emptyList(),
    modifier: Modifier = Modifier,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
    secondaryEnabled: Boolean = true,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(SysaTraColors.surface)
            .navigationBarsPadding(),
    ) {
        HorizontalDivider(color = SysaTraColors.border)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both the label and the callback must be non-null. If only one is given, the
            // secondary button is silently left out.
            if (secondaryLabel != null && onSecondary != null) {
                SysaTraSecondaryOutlinedButton(
                    onClick = onSecondary,
                    enabled = secondaryEnabled,
                    minHeight = 44,
                ) {
                    Text(secondaryLabel, style = MaterialTheme.typography.bodyMedium)
                }
            }
            SysaTraPrimaryButton(
                onClick = onPrimary,
                enabled = primaryEnabled,
                minHeight = 44,
            ) {
                Text(primaryLabel, style = MaterialTheme.typography.bodyMedium)
            }
            // The row is skipped when both lists are empty. Otherwise spacedBy would still add an
            // 8dp gap above a zero-height row.
            if (secondaryActions.isNotEmpty() || overflowActions.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each action gets weight 1f, so the row splits evenly. For example, two
                    // actions plus the overflow button give three equal slots, each a third of the
                    // width left after two 12dp gaps. Labels are cut to one line with an ellipsis.
                    secondaryActions.forEach { action ->
                        SysaTraSecondaryOutlinedButton(
                            onClick = action.onClick,
                            enabled = action.enabled,
                            minHeight = 44,
                            fillMaxWidth = true,
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(
                                text = action.label,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    if (overflowActions.isNotEmpty()) {
                        // The button is enabled when at least one overflow action is enabled. If
                        // every action is disabled, the menu cannot be opened at all.
                        OverflowMenuAnchorButton(
                            enabled = overflowActions.any { it.enabled },
                            actions = overflowActions,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun OverflowMenuAnchorButton(
    enabled: Boolean,
    actions: List<SocialPublishSelectionOverflowAction>,
    modifier: Modifier = Modifier,
) {
    // Lives only as long as this button stays in composition. It is set by the button's click and
    // cleared by the menu's onDismiss.
    var expanded by remember { mutableStateOf(false) }
    // The Box is the anchor: because the DropdownMenu is composed inside it, the menu pops up
    // relative to the button.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        SysaTraSecondaryOutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            minHeight = 44,
            fillMaxWidth = true,
        ) {
            Icon(imageVector = Icons.Outlined.MoreHoriz, contentDescription = null)
        }
        // The menu receives the flag read-only and closes itself through onDismiss, which writes
        // it back here.
        SelectionOverflowDropdownMenu(
            expanded = expanded,
            onDismiss = { expanded = false },
            actions = actions,
        )
    }
}

@Composable
private fun SelectionOverflowDropdownMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: List<SocialPublishSelectionOverflowAction>,
) {
    // The open submenu is reset whenever the menu is shown or hidden.
    var submenu by remember(expanded) { mutableStateOf<SocialPublishSelectionOverflowAction?>(null) }
    // A dismiss request, such as a tap outside or a back press, clears any open submenu and then
    // closes the menu. Width is kept between 176dp and 240dp whatever the labels are.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = {
            submenu = null
            onDismiss()
        },
        modifier = Modifier.widthIn(min = 176.dp, max = 240.dp),
        shape = RoundedCornerShape(16.dp),
        containerColor = SysaTraColors.surface.copy(alpha = 0.96f),
        tonalElevation = 0.dp,
        shadowElevation = 10.dp,
    ) {
        // Copied to a local so the delegated var can be smart-cast to non-null in the branch
        // below.
        val active = submenu
        // Submenu view: a back row titled with the parent's label, always enabled, returns to the
        // top-level list without closing the menu. Below it come the parent's children.
        if (active != null) {
            SelectionOverflowMenuRow(
                label = active.label,
                leadingIcon = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                enabled = true,
                onClick = { submenu = null },
            )
            SelectionOverflowDivider()
            // Only one level is shown. A child's own children are never read, and tapping a child
            // clears the submenu, closes the menu and then runs the child's onClick.
            active.children.forEach { child ->
                SelectionOverflowMenuRow(
                    label = child.label,
                    leadingIcon = child.icon,
                    enabled = child.enabled,
                    onClick = {
                        submenu = null
                        onDismiss()
                        child.onClick()
                    },
                    destructive = child.isDestructive,
                )
            }
        } else {
            // Top-level view. Dividers are drawn before the actions that request one, so placing a
            // divider is the caller's choice.
            actions.forEach { action ->
                if (action.showDividerBefore) {
                    SelectionOverflowDivider()
                }
                SelectionOverflowMenuRow(
                    label = action.label,
                    leadingIcon = action.icon,
                    enabled = action.enabled,
                    onClick = {
                        if (action.children.isNotEmpty()) {
                            // An action with children opens its submenu instead. Its own onClick
                            // is not called from here, and the menu stays open.
                            submenu = action
                        } else {
                            // The menu is closed before the action runs, so whatever the action
                            // shows next is not covered by the open menu.
                            onDismiss()
                            action.onClick()
                        }
                    },
                    destructive = action.isDestructive,
                    trailingChevron = action.children.isNotEmpty(),
                )
            }
        }
    }
}

@Composable
private fun SelectionOverflowDivider() {
    // A thin, slightly faded inset line, shared by the top-level list and the submenu.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 1.dp),
        color = SysaTraColors.border.copy(alpha = 0.85f),
        thickness = 0.5.dp,
    )
}

@Composable
private fun SelectionOverflowMenuRow(
    label: String,
    leadingIcon: ImageVector?,
    enabled: Boolean,
    onClick: () -> Unit,
    destructive: Boolean = false,
    trailingChevron: Boolean = false,
) {
    // Disabled wins over destructive. For example, a disabled destructive row is drawn in the
    // tertiary colour, not the error colour.
    val contentColor = when {
        !enabled -> SysaTraColors.textTertiary
        destructive -> SysaTraColors.error
        else -> SysaTraColors.textPrimary
    }
    // clickable is turned off along with enabled, so a disabled row ignores taps as well as
    // looking faded.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = 40.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (leadingIcon != null) {
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = contentColor,
            )
        } else {
            // An 18dp blank stands in for a missing icon, so labels line up whether or not a row
            // has one.
            Spacer(modifier = Modifier.size(18.dp))
        }
        // weight 1f makes the label take the leftover width, which pushes the chevron to the end
        // edge.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = contentColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 20.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The chevron marks rows that open a submenu. It stays tertiary whatever the row's enabled
        // or destructive state.
        if (trailingChevron) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = SysaTraColors.textTertiary,
            )
        }
    }
}
