/*
 * Renders a small status chip for a shared photo's original-file state. The code picks a label
 * string resource, a background colour and a text colour from the state, then draws the label
 * inside a rounded Surface. The caller's modifier goes on the Surface, and the Text sets its own
 * inner padding.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.SharedPhotoOriginalState

@Composable
fun SharedAlbumStatusBadge(
    state: SharedPhotoOriginalState,
    modifier: Modifier = Modifier,
) {
    // Destructuring pulls out the label, background and foreground that the branch for the state
    // returns. SHARE_ONLY and ORIGINAL_EXPIRED both use the border background and differ only in
    // text colour.
    val (labelRes, bg, fg) = when (state) {
        SharedPhotoOriginalState.SHARE_ONLY -> Triple(
            R.string.shared_photo_status_share_only,
            SysaTraColors.border,
            SysaTraColors.textSecondary,
        )
        // A pending request uses the partial-print palette, which keeps it visually apart from the
        // ready state.
        SharedPhotoOriginalState.ORIGINAL_PENDING -> Triple(
            R.string.shared_photo_status_requesting,
            SysaTraColors.PrintStatus.partialBg,
            SysaTraColors.PrintStatus.partialText,
        )
        // A ready original uses the all-printed palette.
        SharedPhotoOriginalState.ORIGINAL_AVAILABLE -> Triple(
            R.string.shared_photo_status_ready,
            SysaTraColors.PrintStatus.allBg,
            SysaTraColors.PrintStatus.allText,
        )
        SharedPhotoOriginalState.ORIGINAL_EXPIRED -> Triple(
            R.string.shared_photo_status_expired,
            SysaTraColors.border,
            SysaTraColors.textTertiary,
        )
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = bg,
    ) {
        // The explicit 9.sp size and SemiBold weight override those parts of labelSmall and keep
        // its other text attributes.
        Text(
            text = stringResource(labelRes),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            fontSize = 9.sp,
            color = fg,
        )
    }
}
