/*
 * Draws a translucent black pill labelled "skip" that calls onClick when tapped while enabled;
 * screen readers announce a separate description string instead of the label.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Small "skip" chip on a tile of the event album auto-collect preview. */
@Composable
fun EventAlbumPreviewSkipChip(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read here because stringResource is composable and cannot be called inside the semantics
    // block below.
    val a11y = stringResource(EventAlbumCopy.previewSkipA11yRes())
    // Modifier order matters: clip comes before background so the fill and ripple are rounded, and
    // padding comes last so the whole pill is tappable.
    Text(
        text = stringResource(EventAlbumCopy.previewSkipRes()),
        style = MaterialTheme.typography.labelSmall,
        color = Color.White,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = a11y }
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
