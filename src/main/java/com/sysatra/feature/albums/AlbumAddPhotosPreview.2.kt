package com.sysatra.feature.albums

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.sysatra.core.design.theme.SysaTraColors

@Composable
private fun previewOverlayCancelButton(): @Composable () -> Unit {
    // The label comes from the shared common module's strings, not this module's R. The tint stays
    // white whatever the theme.
    return { Icon(Icons.Filled.Close, stringResource(com.sysatra.feature.common.R.string.common_cancel), tint = Color.White) }
}

/**
 * The RowScope receiver lets this lambda fill a button's content slot.
 */
private fun previewOverlayDoneButton(): @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.album_add_photos_preview_info_done),
        style = MaterialTheme.typography.labelMedium,
        color = SysaTraColors.primary,
    )
}
