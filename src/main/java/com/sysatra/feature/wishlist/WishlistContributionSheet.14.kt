package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistPlacePointDto
import com.sysatra.feature.wishlist.domain.WishlistContributionPoint

@Composable
private fun Chip(
    label: String,
    isSelected: Boolean,
    enabled: Boolean,
    showCheck: Boolean = false,
    showCloseLead: Boolean = false,
    showPlusLead: Boolean = false,
    onClick: () -> Unit,
) {
    // One colour for the lead icons and the label, so they always match the selection state.
    val content = if (isSelected) SysaTraColors.primaryInk else SysaTraColors.textSecondary
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (isSelected) SysaTraColors.primarySubtle else SysaTraColors.background)
            .border(
                1.dp,
                if (isSelected) SysaTraColors.primary else SysaTraColors.border,
                CircleShape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lead flags are independent. If several are true, the icons show in the order check,
        // close, plus, all before the label.
        if (showCheck) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = content,
            )
        }
        if (showCloseLead) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = content,
            )
        }
        if (showPlusLead) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = content,
            )
        }
        Text(
            text = label,
            color = content,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}

/**
 * in-Card pill 버튼.
 *
 *  - disabled = opacity 0.45 (아이콘 + text)
 *  - loading = CircularProgressIndicator, 아니면 showIcon 시 AutoAwesome 아이콘
 */
@Composable
private fun ComposeButton(
    text: String,
    isPro: Boolean,
    enabled: Boolean,
    showIcon: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    // The disabled alpha applies to the icon tint and text only, not to the progress indicator or
    // the pro background.
    val alpha = if (enabled) 1f else 0.45f
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (isPro) SysaTraColors.primarySubtle else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading wins over showIcon. It does not block clicks by itself; only enabled does.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                color = SysaTraColors.primaryInk,
                strokeWidth = 1.5.dp,
            )
        } else if (showIcon) {
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = SysaTraColors.primaryInk.copy(alpha = alpha),
            )
        }
        Text(
            text = text,
            color = (if (isPro) SysaTraColors.primaryInk else SysaTraColors.textSecondary)
                .copy(alpha = alpha),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * 컬렉션 anchor 좌표 helper — placePoints 첫 좌표 반환 (없으면 null).
 */
internal fun wishlistPlaceAnchor(
    points: List<WishlistPlacePointDto>,
): WishlistContributionPoint? =
    points.firstOrNull()?.let {
        // Only the first point is the anchor; the rest are ignored, and an empty list gives null.
        WishlistContributionPoint(lat = it.lat, lng = it.lng)
    }

/**
 * bottom sheet 닫기 허용 여부.
 *
 *  - draggedPx = NaN → true
 *  - <= settledSlopPx → true
 *  - >= dismissDistancePx → true
 *  - else → false
 */
internal fun wishlistContributionSheetAllowsHide(
    draggedPx: Float,
    dismissDistancePx: Float,
    settledSlopPx: Float,
): Boolean {
    // Must run first: every comparison with NaN is false, so a NaN drag would otherwise reach the
    // last line and return false.
    if (draggedPx.isNaN()) return true
    // A drag at or below the slop counts as settled. With slop 8 and dismiss 120: 5 gives true, 60
    // gives false, 150 gives true.
    if (draggedPx <= settledSlopPx) return true
    // Only the band between slop and dismiss distance blocks hiding. If dismissDistancePx <=
    // settledSlopPx, every non-NaN drag allows it.
    return draggedPx >= dismissDistancePx
}
