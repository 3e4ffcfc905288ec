/*
 * Draws a tinted, outlined card that offers a batch of suggested photos for review, and chooses
 * which strings that card shows. The composable takes its title and subtitle resource ids, photo
 * count and preview URIs from the presentation, and the button calls onReviewPick. The two
 * top-level helpers pick a title resource from how old the newest photo is and a subtitle resource
 * from the inference profile.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.border
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraColors

/**
 * The same accent appears at three strengths: 35% alpha for the border, 8% for the fill, and full
 * strength for the icon tint.
 */
private val AiAccent = Color(0xFF7F77DD)

@Composable
internal fun AlbumDetailAiSuggestionBanner(
    presentation: AlbumDetailAiBatchPresentation,
    onReviewPick: () -> Unit,
    modifier: Modifier = Modifier,
    isBusy: Boolean = false,
) {
    // The border and the Surface use the same 12dp corner radius, so the outline follows the
    // card's rounded edge.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, AiAccent.copy(alpha = 0.35f), RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        color = AiAccent.copy(alpha = 0.08f),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.AutoAwesome,
                    contentDescription = null,
                    tint = AiAccent,
                    modifier = Modifier.size(14.dp),
                )
                // Weight 1f gives the title the row's width left after the icon, so long titles
                // wrap instead of pushing the icon out.
                Text(
                    text = stringResource(
                        presentation.titleRes,
                        presentation.photoCount,
                    ),
                    color = SysaTraColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                    modifier = Modifier.weight(1f),
                )
            }
            Text(
                text = stringResource(
                    presentation.subtitleRes,
                    presentation.photoCount,
                ),
                color = SysaTraColors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
            // With an empty list the thumbnail row is skipped entirely and leaves no blank gap.
            if (presentation.previewUris.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // At most five thumbnails are drawn: with eight URIs, only the first five
                    // appear.
                    presentation.previewUris.take(5).forEach { uri ->
                        AsyncImage(
                            model = uri,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(8.dp)),
                        )
                    }
                }
            }
            // The negated busy flag is the third argument, so the button's state changes with
            // isBusy.
            SysaTraPrimaryButton(
                onReviewPick,
                Modifier,
                !isBusy,
                36,
            ) {
                Text(
                    stringResource(com.sysatra.app.R.string.albums_ai_banner_review),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

internal fun aiSuggestionBannerTitleRes(
    newestTakenAtMillis: Long?,
    nowMillis: Long = System.currentTimeMillis(),
): Int {
    // A missing timestamp becomes Long.MAX_VALUE, which can never fall within a week, so it always
    // picks the old-batch title.
    val ageMs = if (newestTakenAtMillis == null) Long.MAX_VALUE else nowMillis - newestTakenAtMillis
    val oneWeekMs = 7L * 24L * 60L * 60L * 1000L
    // The comparison is inclusive. A photo from 3 days ago has an age of 259,200,000 ms, which is
    // within 604,800,000 ms, so it gets the recent title. A timestamp later than now gives a
    // negative age, which also counts as recent.
    return if (ageMs <= oneWeekMs) {
        R.string.albums_ai_banner_recent
    } else {
        R.string.albums_ai_banner_old
    }
}

/**
 * The when has no else branch, so these cases must cover every profile, and a new profile will not
 * compile until it gets a subtitle.
 */
internal fun aiSuggestionSubtitleRes(profile: AlbumInferenceProfile): Int = when (profile) {
    AlbumInferenceProfile.SamePlace -> R.string.albums_ai_subtitle_place
    AlbumInferenceProfile.SameFace -> R.string.albums_ai_subtitle_face
    AlbumInferenceProfile.SameEvent -> R.string.albums_ai_subtitle_event
}
