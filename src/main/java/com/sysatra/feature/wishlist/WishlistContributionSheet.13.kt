package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors

private data class EditablePoiImage(
    val localImage: WishlistContributionImage,
    val caption: String
)

private data class CategoryPickerLabels(
    val photo: String
)

/**
 * This is composable because stringResource reads resources from the composition.
 */
@Composable
private fun categoryPickerLabels(): CategoryPickerLabels = CategoryPickerLabels(
    photo = stringResource(R.string.contribution_category_photo)
)

@Composable
private fun SurfaceCard(content: @Composable ColumnScope.() -> Unit) {
    /**
     * Clipping before background rounds the surface fill. Padding after background keeps the 16dp
     * inset inside the coloured area. Children are separated by 12dp.
     */
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SysaTraColors.Surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = SysaTraColors.TextSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun Caption(text: String) {
    Text(
        text = text,
        color = SysaTraColors.TextTertiary,
        fontSize = 12.sp
    )
}

// Shows a note only for "pending" and "rejected" moderation states.
@Composable
private fun ModerationNote(status: String) {
    // Matching is exact and case-sensitive, so any other status yields null and no text.
    val label = when (status) {
        "pending" -> stringResource(R.string.wishlist_poi_moderation_pending)
        "rejected" -> stringResource(R.string.wishlist_poi_moderation_rejected)
        else -> null
    }
    if (label != null) {
        Text(
            text = label,
            color = SysaTraColors.TextSecondary,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun FieldBox(modifier: Modifier, content: @Composable () -> Unit) {
    // Modifier order matters here. Clip comes before background so the fill takes the 8dp rounded
    // shape. The border reuses that shape so its outline follows the corners. Padding comes last
    // so it insets the content inside the border.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(SysaTraColors.Background)
            .border(1.dp, SysaTraColors.Border, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        content()
    }
}
