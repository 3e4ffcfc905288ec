/*
 * Draws a full-width, rounded, tinted banner: a photo icon, a title over a body line, and a
 * compact text button on the right. Text comes from the resource ids in TimelineLimitedAccessCopy.
 * The function keeps no state and does not check access status itself, so whether it appears is
 * decided by its caller; it only passes button taps to onAddMorePhotos.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

/**
 * The caller's modifier is applied before fillMaxWidth, so callers can add padding or placement
 * while the banner still spans the available width.
 */
@Composable
fun TimelineLimitedAccessBanner(
    onAddMorePhotos: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.secondarySubtle,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A null contentDescription marks the icon as decorative, leaving the title and body
            // text to convey the message to accessibility services.
            Icon(
                imageVector = Icons.Outlined.AddPhotoAlternate,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = SysaTraColors.secondary,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column whatever width is left after the icon, both spacers
            // and the button, so long text wraps rather than pushing the button out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = stringResource(TimelineLimitedAccessCopy.titleRes()),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
                Text(
                    text = stringResource(TimelineLimitedAccessCopy.bodyRes()),
                    style = MaterialTheme.typography.labelSmall,
                    color = SysaTraColors.textSecondary,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The reduced contentPadding keeps the button compact beside the two lines of text.
            TextButton(
                onClick = onAddMorePhotos,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(stringResource(TimelineLimitedAccessCopy.actionRes()))
            }
        }
    }
}
