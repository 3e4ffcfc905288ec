/*
 * Draws one album cover tile: a 3:4 rounded box whose background and shimmer follow the selection
 * flag, filled according to which AlbumCoverPresentation variant is passed. Local covers go
 * through CoverImage, remote covers through RemoteCoverImage with optional share decryption and
 * cache key, and loading or placeholder states show a faded icon. Every image path ends in
 * PhotoGridThumbnail filling the box at thumbnailSize.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.BlobCryptoDto
import com.sysatra.feature.common.PhotoGridThumbnail
import com.sysatra.feature.common.ShareRemoteImageLoader

@Composable
fun AlbumCoverView(
    presentation: AlbumCoverPresentation,
    modifier: Modifier = Modifier,
    cornerRadius: Int = 16,
    selected: Boolean = false,
    /** 缩略图边长（px） */
    thumbnailSize: Int = 512,
) {
    // aspectRatio(0.75f) is width over height, so a 120dp-wide tile is 160dp tall. The clip comes
    // before background so the fill and shimmer stay inside the rounded corners.
    Box(
        modifier =
            modifier
                .aspectRatio(0.75f)
                .clip(RoundedCornerShape(cornerRadius.dp))
                .background(
                    if (selected) SysaTraColors.border.copy(alpha = 0.35f) else SysaTraColors.primarySubtle,
                )
                .then(
                    if (selected) {
                        // Only selected tiles get the shimmer. Unselected tiles pass a bare
                        // Modifier, so then() adds nothing.
                        Modifier.albumCoverShimmer(enabled = true)
                    } else {
                        Modifier
                    },
                ),
        contentAlignment = Alignment.Center,
    ) {
        when (presentation) {
            is AlbumCoverPresentation.SingleLocal -> {
                CoverImage(uri = presentation.uri, size = thumbnailSize)
            }
            is AlbumCoverPresentation.MosaicLocal -> {
                // A mosaic shows just its first non-blank uri: ["", "a", "b"] shows "a". An empty
                // or all-blank list falls through to the placeholder icon.
                val firstUri = presentation.uris.firstOrNull { it.isNotBlank() }
                if (firstUri != null) {
                    CoverImage(uri = firstUri, size = thumbnailSize)
                } else {
                    CoverPlaceholderIcon()
                }
            }
            is AlbumCoverPresentation.Remote -> {
                RemoteCoverImage(
                    url = presentation.thumbUrl,
                    size = thumbnailSize,
                    shareCrypto = presentation.shareCrypto,
                    stableCacheKey = presentation.stableCacheKey,
                )
            }
            // Loading and Placeholder look the same here, so callers can't tell them apart
            // visually.
            AlbumCoverPresentation.Loading,
            AlbumCoverPresentation.Placeholder,
            -> CoverPlaceholderIcon()
        }
    }
}

@Composable
private fun CoverPlaceholderIcon() {
    // The icon covers 22% of the tile and is centred by the Box alignment. A null
    // contentDescription leaves it out of accessibility output.
    Icon(
        imageVector = Icons.Filled.Collections,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(0.22f),
        tint = SysaTraColors.primary.copy(alpha = 0.45f),
    )
}

@Composable
private fun CoverImage(
    uri: String,
    size: Int,
) {
    PhotoGridThumbnail(
        uri,
        null,
        Modifier.fillMaxSize(),
        size,
    )
}

/** 远端封面：可带分享解密参数，缓存键缺省时使用默认封面缓存键 */
@Composable
private fun RemoteCoverImage(
    url: String,
    size: Int,
    shareCrypto: BlobCryptoDto? = null,
    stableCacheKey: String? = null,
) {
    PhotoGridThumbnail(
        url,
        null,
        Modifier.fillMaxSize(),
        size,
        shareCrypto = shareCrypto,
        shareStableCacheKey = stableCacheKey ?: ShareRemoteImageLoader.coverCacheKey(null),
    )
}
