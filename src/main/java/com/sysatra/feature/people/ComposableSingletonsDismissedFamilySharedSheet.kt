/*
 * Holds four stateless composable lambdas for the sheet as vals in a singleton, so each is built
 * once and reused. Two are plain slots, and two take a RowScope receiver for row-scoped content.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysatra.core.design.theme.SysaTraColors

internal object ComposableSingletonsDismissedFamilySharedSheet {

    val hideListText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.people_family_hide_list))
    }

    /**
     * Draws the auto-mirrored back arrow, which flips in right-to-left layouts, while its
     * accessibility label comes from the close string.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.people_cd_close))
    }

    /**
     * Sets only the primary color and no style, so the surrounding text style applies.
     */
    val doneText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.people_done), color = SysaTraColors.primary)
    }

    val hideUnhideText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.people_family_hide_unhide),
            color = SysaTraColors.primary,
        )
    }
}
