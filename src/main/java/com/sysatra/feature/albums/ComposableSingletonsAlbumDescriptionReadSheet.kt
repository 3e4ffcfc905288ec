/*
 * Provides the edit and close button labels of the album description read sheet as stored
 * composable lambdas. Their RowScope receivers match the content slot of a Material3 button. Both
 * labels draw small, semibold text in the primary color.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.sysatra.core.design.theme.SysaTraColors

object ComposableSingletonsAlbumDescriptionReadSheet {
    internal val editButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(AlbumDescriptionCopy.readEditRes()),
            style =
            MaterialTheme.typography.labelSmall,
            color =
            SysaTraColors.primary,
            fontWeight =
            FontWeight.SemiBold)
    }

    /**
     * Unlike the edit label, this label takes its string straight from R.string rather than from
     * AlbumDescriptionCopy.
     */
    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.albums_close),
                color = SysaTraColors.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,)
    }
}
