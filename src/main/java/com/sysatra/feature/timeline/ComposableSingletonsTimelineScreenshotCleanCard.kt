/*
 * Keeps fixed composable lambdas as vals on a singleton object, so every read returns the same
 * lambda instance rather than a new one. Each lambda looks up its text with stringResource when it
 * is composed, using either the shared cancel and retry strings or ids from ScreenshotCleanCopy.
 * The lambdas share no state and can be used in any order.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.R

// Composable slots shared by the screenshot clean card: button labels, progress row and preview close icon.
object ComposableSingletonsTimelineScreenshotCleanCardKt {
    /**
     * The RowScope receiver lets this lambda be passed where a content slot expects RowScope. With
     * no color set, the text takes the color from its surrounding content.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel)
        )
    }

    internal val retryButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_retry)
        )
    }

    /**
     * Has no receiver, so it fits plain composable slots such as a title.
     */
    internal val failedTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(ScreenshotCleanCopy.failedTitleRes())
        )
    }

    /**
     * Sets SysaTraColors.primary explicitly, so this text ignores the color it would otherwise
     * inherit.
     */
    internal val primaryCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel),
            color = SysaTraColors.primary
        )
    }

    internal val finishText: @Composable () -> Unit = {
        Text(
            text = stringResource(ScreenshotCleanCopy.finishRes()),
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The row has no receiver, so it is a standalone block with its own 20dp horizontal and 12dp
     * vertical padding.
     */
    internal val deletingProgressRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // An indeterminate spinner, 18dp wide with a 2dp stroke, placed 10dp before the label.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = SysaTraColors.primary,
                strokeWidth = 2.dp
            )
            Text(
                text = stringResource(ScreenshotCleanCopy.deletingRes()),
                color = SysaTraColors.textPrimary
            )
        }
    }

    /**
     * The padding sits on the Text itself, so the label keeps 12dp by 8dp of space around it.
     */
    internal val cardActionText: @Composable () -> Unit = {
        Text(
            text = stringResource(ScreenshotCleanCopy.cardActionRes()),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = SysaTraColors.surface,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The White tint does not follow the theme. The content description gives screen readers a
     * label for the icon.
     */
    internal val previewCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = stringResource(ScreenshotCleanCopy.previewCloseRes()),
            tint = Color.White
        )
    }
}
