/*
 * Holds fixed composable lambdas for the album description edit sheet: a placeholder text and
 * three button labels. Each one resolves its string through AlbumDescriptionCopy during
 * composition, so the text follows the current locale.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysatra.core.design.theme.SysaTraColors

object ComposableSingletonsAlbumDescriptionEditSheet {
    internal val placeholderText: @Composable () -> Unit = {
        Text(stringResource(AlbumDescriptionCopy.placeholderRes()))
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(AlbumDescriptionCopy.cancelRes()), color = SysaTraColors.primary)
    }

    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(AlbumDescriptionCopy.saveRes()), color = SysaTraColors.primary)
    }

    /**
     * Only this label uses the error color, which sets delete apart from cancel and save.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(AlbumDescriptionCopy.deleteRes()), color = SysaTraColors.error)
    }
}
