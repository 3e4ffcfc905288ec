/*
 * Composable badges overlaid on photo grid cells, each drawing a small Surface (an 18dp circle or
 * a rounded pill) with a white icon or label. Some badges take a status, a nullable value or a
 * count and compose nothing when it means there is nothing to show. photoGridPrintStatus turns two
 * caller flags into a PhotoGridPrintStatus behind the print feature switch, and PrintStatusBadge
 * then draws the matching variant.
 */
package com.sysatra.feature.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.common.PrintSurfaceFeature
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraIcons

@Composable
fun PrintStatusBadge(
    status: PhotoGridPrintStatus,
    modifier: Modifier = Modifier
) {
    // None composes nothing, so the caller's modifier is dropped and takes no layout space.
    when (status) {
        PhotoGridPrintStatus.None -> Unit
        PhotoGridPrintStatus.Printing -> PrintingPrintStatusBadge(modifier = modifier)
        PhotoGridPrintStatus.Printed -> PrintedPrintStatusBadge(modifier = modifier)
    }
}

@Composable
private fun PrintedPrintStatusBadge(
    modifier: Modifier = Modifier
) {
    // Unlike the Printing variant's fixed 18dp circle, this pill takes its width from the padded
    // 11dp icon inside it.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = SysaTraColors.PrintStatus.allBg
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(start = 6.dp, end = 7.dp, top = 3.dp, bottom = 3.dp)
        ) {
            Icon(
                imageVector = SysaTraIcons.Print,
                contentDescription = "Printed",
                tint = SysaTraColors.PrintStatus.allText,
                modifier = Modifier.size(11.dp)
            )
        }
    }
}

@Composable
private fun PrintingPrintStatusBadge(
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.size(18.dp),
        shape = CircleShape,
        color = SysaTraColors.PrintStatus.partialBg
    ) {
        Box(
            modifier = Modifier.size(8.dp),
            contentAlignment = Alignment.Center
        ) {
            // An indeterminate spinner drawn small with a thin 1.8dp stroke so it fits inside the
            // 18dp circle.
            CircularProgressIndicator(
                modifier = Modifier.size(8.dp),
                strokeWidth = 1.8.dp,
                color = SysaTraColors.PrintStatus.partialText
            )
        }
    }
}

@Composable
fun PrintingBadge(
    modifier: Modifier = Modifier
) {
    // Public entry to the same spinner that PrintStatusBadge shows for Printing, for callers that
    // have no PhotoGridPrintStatus value.
    PrintingPrintStatusBadge(modifier = modifier)
}

@Composable
fun PrintedBadge(
    modifier: Modifier = Modifier
) {
    // Draws a 10dp dot filled with the print text colour and edged by a nearly opaque white 1dp
    // border. Unlike the Printed variant of PrintStatusBadge, it has no icon and no content
    // description.
    Surface(
        modifier = modifier.size(10.dp),
        shape = RoundedCornerShape(5.dp),
        color = SysaTraColors.PrintStatus.allText,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.9f))
    ) {
        Box(
            modifier = Modifier
                .size(10.dp),
            contentAlignment = Alignment.Center
        ) {}
    }
}

@Composable
fun SceneBadge(
    count: Int,
    modifier: Modifier = Modifier
) {
    // A single scene, or a count of zero or less, shows no badge; a count of 3 renders as "×3".
    if (count < 2) return
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = SysaTraColors.primary.copy(alpha = 0.92f)
    ) {
        Text(
            text = "\u00d7$count",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
            color = SysaTraColors.background,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun DuplicateBadge(
    count: Int,
    memberIndex: Int? = null,
    modifier: Modifier = Modifier
) {
    if (count < 2) return
    // The member index is kept only when it lies in 1..count; anything else, including null, falls
    // back to the "+extra" form.
    val indexLabel = memberIndex?.takeIf { it in 1..count }
    // For example, count 4 with memberIndex 2 gives "重复 2/4", while count 4 with memberIndex 0, 5
    // or null gives "重复 +3", the number of copies besides this one.
    val text = if (indexLabel != null) {
        "重复 $indexLabel/$count"
    } else {
        "重复 +${(count - 1).coerceAtLeast(1)}"
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = SysaTraColors.accent
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = SysaTraColors.background,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

internal fun photoGridPrintStatus(
    showsPrintingBadge: Boolean,
    showsPrintedBadge: Boolean
): PhotoGridPrintStatus {
    // The feature switch is checked first, so when printing is disabled both flags are ignored and
    // no print badge appears anywhere.
    if (!PrintSurfaceFeature.isEnabled()) return PhotoGridPrintStatus.None
    // When both flags are set, Printing wins over Printed.
    return when {
        showsPrintingBadge -> PhotoGridPrintStatus.Printing
        showsPrintedBadge -> PhotoGridPrintStatus.Printed
        else -> PhotoGridPrintStatus.None
    }
}

@Composable
fun CloudSyncBadge(
    badge: AlbumGridSyncBadge?,
    modifier: Modifier = Modifier
) {
    // A null badge means the item has no sync state worth flagging, and it composes nothing.
    when (badge) {
        // Failed uses the warning colour so it stands out from the neutral translucent badges.
        AlbumGridSyncBadge.Failed -> Surface(
            modifier = modifier.size(18.dp),
            shape = CircleShape,
            color = SysaTraColors.warning.copy(alpha = 0.92f)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Filled.CloudOff,
                    contentDescription = "同步失败",
                    modifier = Modifier.size(12.dp),
                    tint = Color.White
                )
            }
        }

        // Uploading uses the same dark translucent style as the other neutral badges, only at a
        // lower alpha of 0.55.
        AlbumGridSyncBadge.Uploading -> Surface(
            modifier = modifier.size(18.dp),
            shape = CircleShape,
            color = SysaTraColors.textPrimary.copy(alpha = 0.55f)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Filled.CloudUpload,
                    contentDescription = "同步中",
                    modifier = Modifier.size(12.dp),
                    tint = Color.White
                )
            }
        }

        null -> Unit
    }
}

@Composable
fun FavoriteGridBadge(
    modifier: Modifier = Modifier
) {
    // Shares the 18dp circle, 0.78 alpha background and 12dp white icon with LivePhotoGridBadge,
    // so the two line up when shown together.
    Surface(
        modifier = modifier.size(18.dp),
        shape = CircleShape,
        color = SysaTraColors.textPrimary.copy(alpha = 0.78f)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = SysaTraIcons.Favorite,
                contentDescription = "已收藏",
                modifier = Modifier.size(12.dp),
                tint = Color.White
            )
        }
    }
}

@Composable
fun LivePhotoGridBadge(
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.size(18.dp),
        shape = CircleShape,
        color = SysaTraColors.textPrimary.copy(alpha = 0.78f)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = SysaTraIcons.LivePhoto,
                contentDescription = "LivePhoto",
                modifier = Modifier.size(12.dp),
                tint = Color.White
            )
        }
    }
}

@Composable
fun VideoGridBadge(
    modifier: Modifier = Modifier,
    durationMs: Long = 0L
) {
    // The label comes from the shared duration formatter. A blank result falls back to the generic
    // word "视频", so the pill never shows an icon with an empty label.
    val durationLabel = ShareVideoDurationFormatter.formatDurationMs(durationMs).takeIf { it.isNotBlank() }
        ?: "视频"
    Surface(
        modifier = modifier.height(18.dp),
        shape = RoundedCornerShape(9.dp),
        color = SysaTraColors.textPrimary.copy(alpha = 0.78f)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            modifier = Modifier.padding(horizontal = 5.dp)
        ) {
            // The icon has no content description because the text next to it already carries the
            // meaning.
            Icon(
                imageVector = Icons.Filled.Videocam,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                tint = Color.White
            )
            Text(
                text = durationLabel,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

@Composable
fun VideoShareStatusBadge(
    status: PhotoGridVideoShareStatus,
    modifier: Modifier = Modifier
) {
    // None returns before anything is composed. Each other state maps to a pair of icon and spoken
    // description, which are unpacked below.
    val iconResult = when (status) {
        PhotoGridVideoShareStatus.None -> return
        PhotoGridVideoShareStatus.LocalOnly ->
            Icons.Filled.Smartphone to "仅本机"

        PhotoGridVideoShareStatus.Syncing ->
            Icons.Filled.CloudUpload to "同步中"

        PhotoGridVideoShareStatus.Shared ->
            Icons.Filled.Cloud to "已分享"
    }
    val icon = iconResult.first
    val description = iconResult.second
    Surface(
        modifier = modifier.size(18.dp),
        shape = RoundedCornerShape(9.dp),
        color = SysaTraColors.textPrimary.copy(alpha = 0.78f)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = description,
                modifier = Modifier.size(12.dp),
                tint = Color.White
            )
        }
    }
}

@Composable
fun LocalOnlyInSharedAlbumBadge(
    modifier: Modifier = Modifier
) {
    // Looks the same as the LocalOnly state of VideoShareStatusBadge but carries a longer
    // description. The description tells the user that other album members can see the item only
    // after it is uploaded from the phone.
    Surface(
        modifier = modifier.size(18.dp),
        shape = RoundedCornerShape(9.dp),
        color = SysaTraColors.textPrimary.copy(alpha = 0.78f)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Filled.Smartphone,
                contentDescription = "当前版本为仅本机，手机上传后对方可见",
                modifier = Modifier.size(12.dp),
                tint = Color.White
            )
        }
    }
}
