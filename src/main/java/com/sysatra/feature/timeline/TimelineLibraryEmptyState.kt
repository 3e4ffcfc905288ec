/*
 * Shows a centered empty-state message for the timeline library, choosing a title and a body
 * string resource from the given reason. Both texts sit in a padded, spaced column. A full-width
 * primary button appears only for the photo-selection reason and passes its click to
 * onRequestMorePhotos.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

@Composable
fun TimelineLibraryEmptyState(
    reason: TimelineLibraryEmptyReason,
    onRequestMorePhotos: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both whens are expressions with no else branch, so they must cover every reason; a new
    // reason will not compile until its copy is chosen here.
    val titleRes =
        when (reason) {
            TimelineLibraryEmptyReason.NeedsPermission -> TimelineLibraryEmptyCopy.needsPermissionTitleRes()
            TimelineLibraryEmptyReason.NeedsPhotoSelection -> TimelineLibraryEmptyCopy.needsSelectionTitleRes()
            TimelineLibraryEmptyReason.NoPhotosInLibrary -> TimelineLibraryEmptyCopy.noPhotosTitleRes()
        }
    val bodyRes =
        when (reason) {
            TimelineLibraryEmptyReason.NeedsPermission -> TimelineLibraryEmptyCopy.needsPermissionBodyRes()
            TimelineLibraryEmptyReason.NeedsPhotoSelection -> TimelineLibraryEmptyCopy.needsSelectionBodyRes()
            TimelineLibraryEmptyReason.NoPhotosInLibrary -> TimelineLibraryEmptyCopy.noPhotosBodyRes()
        }
    // The caller's modifier sizes only this Box, which centers its content. The inner Column
    // starts from a fresh Modifier, so the caller's modifier does not apply to it.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // The 32.dp side padding keeps centered text off the edges, and the 12.dp spacing
        // separates title, body and button.
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(titleRes),
                style = MaterialTheme.typography.titleMedium,
                color = SysaTraColors.textPrimary,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(bodyRes),
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
            )
            // The permission and no-photos states show text alone, so the callback is never
            // reachable from them.
            if (reason == TimelineLibraryEmptyReason.NeedsPhotoSelection) {
                // The button's 8.dp top padding adds to the column's 12.dp spacing, giving 20.dp
                // above it.
                SysaTraPrimaryButton(
                    onClick = onRequestMorePhotos,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                ) {
                    Text(text = stringResource(TimelineLibraryEmptyCopy.needsSelectionActionRes()))
                }
            }
        }
    }
}
