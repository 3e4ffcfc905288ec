/*
 * Renders a tinted, outlined card that offers to accept a batch of shared photo contributions into
 * an album. The presentation supplies the count in the title and the preview list, and the two
 * callbacks are only forwarded to the buttons. The composable keeps no state of its own: the
 * caller sets busy to disable both actions and swap the confirm label.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.common.PhotoGridThumbnail

/**
 * Stateless; busy defaults to false, so callers that never pass it get both buttons enabled and
 * the confirm-all label.
 */
@Composable
fun AlbumDetailContributionBanner(
    presentation: AlbumDetailSharedContributionPresentation,
    onConfirmAll: () -> Unit,
    onReviewEach: () -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
) {
    // The border uses the same 12dp rounded shape as the surface so the outline follows its
    // corners; border and fill share one accent at 0.35 and 0.08 alpha.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, ContributionAccent.copy(alpha = 0.35f), RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        color = ContributionAccent.copy(alpha = 0.08f),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A 22dp accent circle holding a 13dp icon inset by 4dp; the null
                // contentDescription makes accessibility services skip the icon, leaving the title
                // to be announced.
                Surface(
                    modifier = Modifier.size(22.dp),
                    shape = CircleShape,
                    color = ContributionAccent,
                ) {
                    Icon(
                        Icons.Outlined.AutoAwesome,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.padding(4.dp).size(13.dp),
                    )
                }
                // The photo count is the format argument of the resource chosen by
                // SharedContributionCopy.
                Text(
                    stringResource(SharedContributionCopy.bannerTitleRes(), presentation.photoCount),
                    color = SysaTraColors.textPrimary,
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // At most five thumbnails are shown; with eight previews only the first five
                // appear, in list order.
                val previews = presentation.previews.take(5)
                // The placeholder count is photoCount clamped to 1..5: 0 still draws one grey
                // tile, 3 draws three, and 12 draws five, so the row is never empty.
                if (previews.isEmpty()) {
                    // Placeholder tiles when no preview is available
                    repeat(presentation.photoCount.coerceIn(1, 5)) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(SysaTraColors.border),
                        )
                    }
                } else {
                    // Each tile is 36dp in layout but requests a fixed 72px cell from the
                    // thumbnail, a pixel size that does not change with screen density; each
                    // preview passes its own share crypto and cache key.
                    previews.forEach { preview ->
                        PhotoGridThumbnail(
                            uri = preview.uri,
                            contentDescription = null,
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(6.dp)),
                            cellSizePx = 72,
                            shareCrypto = preview.shareCrypto,
                            shareStableCacheKey = preview.cacheKey,
                        )
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons take weight 1f, so they split the width left after the 8dp gap
                // equally; both are disabled while busy.
                SysaTraPrimaryButton(
                    onClick = onConfirmAll,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    height = 36,
                ) {
                    Text(
                        text = if (busy) {
                            // While busy the confirm button keeps its place and shows this
                            // alternate label instead.
                            stringResource(SharedContributionCopy.reviewFinishRes())
                        } else {
                            stringResource(SharedContributionCopy.confirmAllRes())
                        },
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                    )
                }
                SysaTraSecondaryOutlinedButton(
                    onClick = onReviewEach,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    height = 36,
                ) {
                    Text(
                        text = stringResource(SharedContributionCopy.reviewEachRes()),
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
    }
}

/**
 * A single accent for the badge circle, border and background tint; changing it recolours all
 * three.
 */
private val ContributionAccent = Color(0xFFE24B4A)
