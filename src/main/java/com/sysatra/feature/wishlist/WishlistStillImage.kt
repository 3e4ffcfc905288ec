/*
 * Loads a wishlist still through Coil and draws video markers in the top-end corner of an
 * enclosing Box. WishlistStillImage builds one image request per uri and video flag, passes it
 * through SysaTraCoil.configureRequest, and hands it to AsyncImage. Both badge composables draw
 * nothing for non-video stills. The thumbnail badge shows a glyph or a duration as chosen by
 * WishlistVideoBadgeContent, while the deck badge always goes through DurationText. DurationText
 * shows the camera glyph instead when the formatter returns an empty label.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import com.sysatra.feature.common.SysaTraCoil
import com.sysatra.feature.common.ShareVideoDurationFormatter
import com.sysatra.feature.wishlist.domain.WishlistGpsStill

/**
 * The caller's modifier sets size and placement, and scale defaults to Crop, so the image fills
 * its bounds and any overflow is trimmed.
 */
@Composable
fun WishlistStillImage(
    still: WishlistGpsStill,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
) {
    val context = LocalContext.current
    // Keyed on uri and isVideo only, so the request is rebuilt when either changes and reused
    // across other recompositions.
    val request = remember(still.uri, still.isVideo) {
        SysaTraCoil.configureRequest(
            ImageRequest.Builder(context).data(still.uri),
            still.uri,
            still.isVideo,
        ).build()
    }
    // A null contentDescription marks the image as decorative for accessibility services.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier,
        contentScale = scale,
    )
}

private val ThumbBadgeAlpha = 0.55f
private val ThumbBadgeInset = 2.dp

/** Small video marker for thumbnails. */
@Composable
fun BoxScope.WishlistThumbVideoBadge(
    still: WishlistGpsStill,
    content: WishlistVideoBadgeContent,
) {
    // Returning early leaves the Box untouched, so callers can place the badge on every thumbnail.
    if (!still.isVideo) return
    // The first padding insets the pill from the corner, and the last padding spaces the content
    // inside it. RoundedCornerShape(50) rounds each corner by half the side, giving pill-shaped
    // ends.
    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(ThumbBadgeInset)
            .background(
                Color.Black.copy(alpha = ThumbBadgeAlpha),
                shape = RoundedCornerShape(50),
            )
            .padding(horizontal = 3.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        when (content) {
            WishlistVideoBadgeContent.Glyph ->
            Icon(
                imageVector = Icons.Filled.Videocam,
                contentDescription = null,
                modifier = Modifier.size(GlyphSize),
                tint = Color.White,
            )
            WishlistVideoBadgeContent.Duration ->
                DurationText(still.durationMs, fontSize = 9.sp)
        }
    }
}

/**
 * This size is shared by the thumbnail glyph and the DurationText fallback, so both icons match.
 */
private val GlyphSize = 11.dp

/** Video duration badge for deck cards. */
@Composable
fun BoxScope.WishlistDeckVideoBadge(
    still: WishlistGpsStill,
) {
    if (!still.isVideo) return
    // The deck badge uses a larger 12dp inset, an 8dp corner radius and 0.5 alpha.
    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(12.dp)
            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        DurationText(still.durationMs, fontSize = 11.sp)
    }
}

@Composable
private fun DurationText(durationMs: Long, fontSize: TextUnit) {
    val label = ShareVideoDurationFormatter.formatDurationMs(durationMs)
    // Without a formatted duration, fall back to the camera glyph.
    if (label.isEmpty()) {
        Icon(
            imageVector = Icons.Filled.Videocam,
            contentDescription = null,
            modifier = Modifier.size(GlyphSize),
            tint = Color.White,
        )
    } else {
        // The "tnum" feature gives tabular digits, so the label keeps the same width as the digits
        // change.
        Text(
            text = label,
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = TextStyle(fontFeatureSettings = "tnum"),
        )
    }
}
