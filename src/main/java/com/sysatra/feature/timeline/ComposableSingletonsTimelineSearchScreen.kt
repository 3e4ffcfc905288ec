/*
 * Holds the fixed pieces of the timeline search screen as composable lambdas: labels, a title, a
 * placeholder and the icons for going back, searching, clearing the query and removing a recent
 * entry. Each lambda is a val of an object, so it is built once when the object is first used and
 * every reference gets the same instance. Texts read their strings through stringResource each
 * time they compose, so they follow the current configuration. Colours come from SysaTraColors.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors

internal object ComposableSingletonsTimelineSearchScreenKt {
    /**
     * The RowScope receiver lets this be passed as the content of row-based slots such as a
     * material3 Button. Its label comes from the shared common module's resources, not this
     * feature's R.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(com.sysatra.feature.common.R.string.common_cancel),
            color = SysaTraColors.Primary,
        )
    }

    val searchTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.timeline_search_title),
        )
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.timeline_cd_back),
        )
    }

    val selectButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.timeline_select),
            color = SysaTraColors.Primary,
        )
    }

    /**
     * This text is a literal, not a string resource, so it shows the same in every locale.
     */
    val locationPinText: @Composable () -> Unit = {
        Text(
            text = "\uD83D\uDCCD",
        )
    }

    val searchPlaceholderText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.timeline_search_placeholder),
        )
    }

    /**
     * A null content description marks this icon as decorative for accessibility services.
     */
    val searchLeadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
        )
    }

    /**
     * This uses the same Clear glyph as removeRecentIcon; only the content description tells the
     * two apart.
     */
    val clearQueryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = stringResource(R.string.timeline_cd_clear),
        )
    }

    val clearAllRecentsText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.timeline_search_recent_clear_all),
            color = SysaTraColors.TextSecondary,
        )
    }

    /**
     * The 16dp size and tertiary tint keep the per-entry remove icon smaller and fainter than the
     * other icons, which use Icon's default size.
     */
    val removeRecentIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = stringResource(R.string.timeline_cd_delete),
            modifier = Modifier.size(16.dp),
            tint = SysaTraColors.TextTertiary,
        )
    }
}
