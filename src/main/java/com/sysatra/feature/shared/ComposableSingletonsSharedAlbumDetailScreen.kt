/*
 * Supplies fixed pieces of UI for a shared album detail screen as internal composable lambdas:
 * texts, icons and a badge label, each built from a string resource and read at composition time.
 * The receiver type decides where a piece can go: RowScope pieces only fit row-scoped slots,
 * LazyGridItemScope pieces only fit grid item content, and the rest fit any composable slot. No
 * state is shared, and none of the pieces needs calls in any order.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

/** Composable lambdas of the shared album detail screen, held as singletons so they aren't re-allocated on every
 * recomposition. */
object ComposableSingletonsSharedAlbumDetailScreenKt {

    /**
     * The RowScope receiver means callers can pass this only to a slot that provides a row scope.
     */
    internal val familyPrintRequestText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.shared_family_print_request)) }

    /**
     * The content description comes from a string resource, so accessibility services announce a
     * localized label.
     */
    internal val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(R.string.shared_more),
        )
    }

    /**
     * The LazyGridItemScope receiver limits this to grid item content; 4.dp of vertical padding
     * separates it from neighbouring cells.
     */
    internal val unseenFilterSubtitle: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.album_unseen_filter_subtitle),
            style = MaterialTheme.typography.labelSmall,
            color = SysaTraColors.textSecondary,
            modifier = Modifier.padding(vertical = 4.dp),
        )
    }

    internal val viewAllText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.shared_detail_view_all)) }

    /**
     * The auto-mirrored arrow flips to point the other way in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.shared_back),
        )
    }

    internal val newPhotosEmptyText: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.shared_new_photos_empty),
            color = SysaTraColors.textSecondary,
            modifier = Modifier.padding(24.dp),
        )
    }

    internal val settingsText: @Composable () -> Unit =
        { Text(text = stringResource(R.string.shared_detail_settings)) }

    internal val leaveText: @Composable () -> Unit =
        { Text(text = stringResource(R.string.shared_detail_leave)) }

    internal val inviteText: @Composable () -> Unit =
        { Text(text = stringResource(R.string.shared_detail_invite)) }

    /**
     * The surface color on the text relies on whatever container the caller draws behind it for
     * contrast; 10.sp still scales with the user's font size setting.
     */
    internal val newBadgeText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.shared_detail_new_badge),
            color = SysaTraColors.surface,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
        )
    }
}
