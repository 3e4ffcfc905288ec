/*
 * Holds ready-made composable lambdas as fields of one object, so each lambda is created once and
 * the same instance is passed every time it fills a slot. Each one draws a fixed label, badge or
 * spinner, with text taken from PublishHistoryCopy resource ids and colors from SysaTraColors.
 * Most take a RowScope receiver and fit button content slots; others take no receiver, and one
 * takes LazyItemScope for a list row. Text is resolved through stringResource during composition,
 * so it follows the current locale, and no state is shared between the lambdas.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy

/**
 * Compose runtime singleton holder for the slot lambdas of the publish history screen.
 */
internal object ComposableSingletonsPublishHistoryTabScreenKt {

    /**
     * Dismiss label drawn in the secondary text color, set apart from the error-colored delete
     * labels below.
     */
    internal val longformLoadDismissText: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(PublishHistoryCopy.longformLoadDismissRes()),
            color = SysaTraColors.TextSecondary,
        )
    }

    /**
     * No color is passed, so Text takes the content color supplied by the enclosing button.
     */
    internal val cancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(PublishHistoryCopy.cancelRes()))
    }

    /**
     * Delete label in SysaTraColors.Error; it is built separately from secondDeleteButtonText, so
     * an edit to one does not reach the other.
     */
    internal val deleteButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(PublishHistoryCopy.deleteRes()),
            color = SysaTraColors.Error,
        )
    }

    /**
     * Same content as deleteButtonText, kept as its own instance; change both to keep the two
     * delete buttons alike.
     */
    internal val secondDeleteButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(PublishHistoryCopy.deleteRes()),
            color = SysaTraColors.Error,
        )
    }

    /**
     * Has no receiver, so it fits a plain () -> Unit slot, such as a title, rather than RowScope
     * button content.
     */
    internal val tabTitleText: @Composable () -> Unit = {
        Text(
            stringResource(PublishHistoryCopy.tabTitleRes()),
            color = SysaTraColors.TextPrimary,
        )
    }

    internal val closeCurrentButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(PublishHistoryCopy.closeCurrentRes()),
            color = SysaTraColors.TextSecondary,
        )
    }

    /** Personas icon. */
    internal val personasIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.AccountCircle,
            contentDescription = stringResource(PublishHistoryCopy.personasA11yRes()),
            modifier = Modifier.size(22.dp),
            tint = SysaTraColors.Primary,
        )
    }

    /** Create new draft icon. */
    internal val newDraftIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Add,
            contentDescription = stringResource(PublishHistoryCopy.draftsEmptyCtaRes()),
            modifier = Modifier.size(22.dp),
            tint = SysaTraColors.Primary,
        )
    }

    /**
     * Style copies labelSmall and overrides weight, size and line height; at a font scale of 1 the
     * 13sp line is 13dp tall and the vertical padding adds 4dp, giving a 17dp badge.
     */
    internal val currentBadgeText: @Composable () -> Unit = {
        Text(
            text = stringResource(PublishHistoryCopy.currentBadgeRes()),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = SysaTraColors.Primary,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.SemiBold,
                fontSize = 11.sp,
                lineHeight = 13.sp,
            ),
        )
    }

    /**
     * Same content as cancelButtonText, kept as its own instance.
     */
    internal val secondCancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(PublishHistoryCopy.cancelRes()))
    }

    /**
     * Title with default text styling and no receiver.
     */
    internal val batchDeleteTitle: @Composable () -> Unit = {
        Text(stringResource(PublishHistoryCopy.batchDeleteTitleRes()))
    }

    /**
     * Primary color at Medium weight, one step lighter than the SemiBold done label.
     */
    internal val selectButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(PublishHistoryCopy.selectRes()),
            color = SysaTraColors.Primary,
            fontWeight = FontWeight.Medium,
        )
    }

    /** Centered loading spinner list item. */
    internal val loadingSpinnerItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The 24dp spinner sits centered in a full-width Box padded 16dp on all sides, so the
            // row is at least 56dp tall (24 + 2 × 16).
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = SysaTraColors.Primary,
                strokeWidth = 2.dp,
            )
        }
    }

    /**
     * Primary color at SemiBold weight.
     */
    internal val doneButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(PublishHistoryCopy.doneRes()),
            color = SysaTraColors.Primary,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
