/*
 * Renders one line of small secondary-colored caption text from a string resource; it has no state
 * or callbacks, so where and when it shows is up to the caller.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

/** Caption above the grid while only the new photos are shown. */
@Composable
fun SharedNewPhotosFilterBanner(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so any padding or size it sets applies outside the 4 dp
    // vertical padding added here.
    Text(
        text = stringResource(R.string.album_unseen_filter_subtitle),
        style = MaterialTheme.typography.labelSmall,
        color = SysaTraColors.textSecondary,
        modifier = modifier.padding(vertical = 4.dp),
    )
}
