/*
 * Holds twelve composable lambdas for the add-to-album sheet, and each one draws a single Text.
 * Most of them take their string from a SinglePhotoAddToAlbumCopy resource helper and their colour
 * from SysaTraColors. Each lambda's receiver type limits where it can go: LazyItemScope ones go in
 * lazy list items, RowScope ones in row content, and receiverless ones anywhere a plain composable
 * lambda is expected. All of them are set once, when the object is first used, and shared after
 * that.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

// Shared, capture-free composable lambdas used by the add-to-album sheet.
internal object ComposableSingletonsSinglePhotoAddToAlbumSheetKt {
    /**
     * This shares its padding, colour, font size and weight with otherSectionHeader, so a style
     * change here must also go there or the two headers will no longer match.
     */
    internal val inSectionHeader: @Composable LazyItemScope.() -> Unit

    internal val otherSectionHeader: @Composable LazyItemScope.() -> Unit

    /**
     * This draws the same text and primary colour as lastUndoButtonText, but the two are separate
     * instances.
     */
    internal val undoButtonText: @Composable RowScope.() -> Unit

    /**
     * Unlike its siblings, this reads R.string.albums_search_empty directly rather than going
     * through the copy helper, and it pads all four sides by 20dp.
     */
    internal val searchEmptyText: @Composable LazyItemScope.() -> Unit

    /**
     * This uses the theme's bodySmall style instead of the section font size, with 12dp vertical
     * padding against 8dp for the headers.
     */
    internal val fullyAddedText: @Composable LazyItemScope.() -> Unit

    /**
     * The title and name label have no receiver, so they fit slots typed as a plain composable
     * lambda, not row or list content.
     */
    internal val newAlbumDialogTitle: @Composable () -> Unit

    internal val newAlbumNameLabel: @Composable () -> Unit

    internal val createButtonText: @Composable RowScope.() -> Unit

    internal val cancelButtonText: @Composable RowScope.() -> Unit

    /**
     * This shows the same cancel string as cancelButtonText but in textSecondary, so it reads as
     * less prominent.
     */
    internal val secondaryCancelButtonText: @Composable RowScope.() -> Unit

    /**
     * The error colour marks this action as a removal, in contrast to the neutral create and
     * cancel labels.
     */
    internal val removeConfirmButtonText: @Composable RowScope.() -> Unit

    internal val lastUndoButtonText: @Composable RowScope.() -> Unit

    /**
     * The vals above have no initialisers, so each must be assigned exactly once in this block, or
     * the object will not compile. Each caller then reads the same lambda instance.
     */
    init {
        inSectionHeader = {
            Text(
                text = stringResource(SinglePhotoAddToAlbumCopy.inSectionRes()),
                modifier =
                    Modifier.padding(
                        horizontal = 20.dp,
                        vertical = 8.dp,
                    ),
                color = SysaTraColors.textSecondary,
                fontSize = AddToAlbumPickerType.section,
                fontWeight = FontWeight.SemiBold,
            )
        }
        otherSectionHeader = {
            Text(
                text = stringResource(SinglePhotoAddToAlbumCopy.otherSectionRes()),
                modifier =
                    Modifier.padding(
                        horizontal = 20.dp,
                        vertical = 8.dp,
                    ),
                color = SysaTraColors.textSecondary,
                fontSize = AddToAlbumPickerType.section,
                fontWeight = FontWeight.SemiBold,
            )
        }
        undoButtonText = {
            Text(
                text = stringResource(SinglePhotoAddToAlbumCopy.undoRes()),
                color = SysaTraColors.primary,
            )
        }
        searchEmptyText = {
            Text(
                text = stringResource(R.string.albums_search_empty),
                modifier = Modifier.padding(20.dp),
                color = SysaTraColors.textSecondary,
            )
        }
        fullyAddedText = {
            Text(
                text = stringResource(SinglePhotoAddToAlbumCopy.fullyAddedRes()),
                modifier =
                    Modifier.padding(
                        horizontal = 20.dp,
                        vertical = 12.dp,
                    ),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        newAlbumDialogTitle = {
            Text(
                text = stringResource(SinglePhotoAddToAlbumCopy.newAlbumDialogTitleRes()),
            )
        }
        newAlbumNameLabel = {
            Text(
                text = stringResource(SinglePhotoAddToAlbumCopy.newAlbumNameLabelRes()),
            )
        }
        createButtonText = {
            Text(
                text = stringResource(SinglePhotoAddToAlbumCopy.createRes()),
            )
        }
        cancelButtonText = {
            Text(
                text = stringResource(SinglePhotoAddToAlbumCopy.cancelRes()),
            )
        }
        secondaryCancelButtonText = {
            Text(
                text = stringResource(SinglePhotoAddToAlbumCopy.cancelRes()),
                color = SysaTraColors.textSecondary,
            )
        }
        removeConfirmButtonText = {
            Text(
                text = stringResource(SinglePhotoAddToAlbumCopy.removeConfirmActionRes()),
                color = SysaTraColors.error,
            )
        }
        lastUndoButtonText = {
            Text(
                text = stringResource(SinglePhotoAddToAlbumCopy.undoRes()),
                color = SysaTraColors.primary,
            )
        }
    }
}
