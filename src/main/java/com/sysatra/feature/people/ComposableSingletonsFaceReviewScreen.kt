/*
 * Keeps the review screen's back icon and two text labels as composable lambdas created once in a
 * singleton. None holds state, so each call renders the same resource.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsFaceReviewScreen {
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.people_cd_back),
        )
    }

    val mergeIntoText: @Composable () -> Unit = {
        Text(stringResource(R.string.people_merge_into))
    }

    /**
     * The RowScope receiver fits row-scoped slots. No color is set, so the container's content
     * color applies.
     */
    val cancelSelectionText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.people_cancel_selection))
    }
}
