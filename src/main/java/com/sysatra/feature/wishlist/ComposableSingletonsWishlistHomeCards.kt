/*
 * Defines composable slot content as top-level values, each created once rather than on every
 * recomposition. There is a white overflow icon with a drop shadow, plus a label and leading icon
 * for a not-interested entry. The label and leading icon are both tinted with the theme error
 * color. They share one string resource for their visible and spoken text.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors

// Placeholder slot content that renders nothing.
internal val wishlistHomeEmptyContent: @Composable () -> Unit = {}

/**
 * Size comes before shadow in the chain, so the 2 dp shadow follows the 28 dp bounds. Screen
 * readers announce this icon with the not-interested string.
 */
internal val notInterestedMenuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.MoreHoriz,
        contentDescription = stringResource(R.string.wishlist_not_interested),
        modifier = Modifier
            .size(28.dp)
            .shadow(
                elevation = 2.dp,
                ambientColor = Color.Black.copy(alpha = 0.55f),
                spotColor = Color.Black.copy(alpha = 0.55f),
            ),
        tint = Color.White,
    )
}

/**
 * Shows the same string used as the overflow icon's content description.
 */
internal val notInterestedLabel: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.wishlist_not_interested),
        color = SysaTraColors.error,
    )
}

/**
 * A null content description marks the icon as decorative for accessibility services.
 */
internal val notInterestedLeadingIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.VisibilityOff,
        contentDescription = null,
        tint = SysaTraColors.error,
    )
}
