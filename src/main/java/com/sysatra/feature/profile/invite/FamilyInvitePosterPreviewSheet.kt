package com.sysatra.feature.profile.invite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.sysatra.feature.profile.R

private val titleText: @Composable () -> Unit = {
    Text(stringResource(R.string.invite_poster_preview_title))
}

/**
 * The label comes from the common module's resources, not this feature's R.
 */
private val cancelIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(com.sysatra.feature.common.R.string.common_cancel),
    )
}

/**
 * The RowScope receiver lets this lambda fill Row-scoped slots such as a Button's content, and it
 * can only be invoked there.
 */
private val shareText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.invite_poster_preview_share))
}
