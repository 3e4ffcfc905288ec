/*
 * Draws the centered placeholder screens for a timeline whose library filter shows nothing, or is
 * still being indexed. The public scoped-empty composable looks up a title and body for the chip
 * through TimelineLibraryChipCopy. It passes them to a private shared layout, which adds a
 * show-all button only for chips other than All. The indexing hint is a separate spinner-and-text
 * layout with no callbacks. Nothing is remembered; each recomposition rebuilds the screen from
 * parameters and string resources.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors

@Composable
fun TimelineScopedEmptyState(
    chip: TimelineLibraryChip,
    onShowAllPhotos: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The button is hidden only when chip is All; every other chip shows it, and a click goes
    // straight to onShowAllPhotos.
    TimelineGenericFilterEmpty(
        title = stringResource(TimelineLibraryChipCopy.emptyTitleRes(chip)),
        body = stringResource(TimelineLibraryChipCopy.emptyBodyRes(chip)),
        showAllButton = chip != TimelineLibraryChip.All,
        onShowAllPhotos = onShowAllPhotos,
        modifier = modifier,
    )
}

/**
 * Shows an indeterminate spinner over a title and body from fixed string resources; it takes no
 * chip, so every filter gets the same text.
 */
@Composable
fun TimelineNarrowFilterIndexingHint(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Unlike the empty layout, this column neither fills the width nor has vertical padding,
        // so it wraps its content and the outer Box centers it.
        Column(
            modifier = Modifier.padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CircularProgressIndicator(color = SysaTraColors.primary)
            Text(
                text = stringResource(R.string.timeline_scoped_indexing_title),
                style = MaterialTheme.typography.titleMedium,
                color = SysaTraColors.textPrimary,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.timeline_scoped_indexing_body),
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun TimelineGenericFilterEmpty(
    title: String,
    body: String,
    showAllButton: Boolean,
    onShowAllPhotos: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A null contentDescription leaves the icon without a spoken label. Its 4dp bottom
            // padding adds to the 16dp spacing, putting 20dp between icon and title.
            Icon(
                imageVector = Icons.Outlined.PhotoLibrary,
                contentDescription = null,
                modifier = Modifier.padding(bottom = 4.dp),
                tint = SysaTraColors.textSecondary.copy(alpha = 0.6f),
            )
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = SysaTraColors.textPrimary,
                textAlign = TextAlign.Center,
            )
            Text(
                text = body,
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
            )
            // When the button is left out, the column ends at the body text and the group stays
            // centered.
            if (showAllButton) {
                OutlinedButton(
                    onClick = onShowAllPhotos,
                ) {
                    Text(stringResource(R.string.timeline_empty_show_all))
                }
            }
        }
    }
}
