/*
 * Builds the status badges and the subtitle text shown for an album in a grid. The badge row shows
 * up to three pill badges, for unseen shared photos, AI suggestions and pending sync, each only
 * when its count is positive. The subtitle is made in two stages. albumGridSubtitleSpec picks at
 * most one extra status by a fixed priority, using only resource ids and arguments.
 * albumGridSubtitle then turns that spec into strings and joins the photo count with the extra.
 * Because the choice is a plain, non-composable function, it can be called outside composition.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.common.PrintSurfaceFeature
import com.sysatra.core.design.components.UnseenCountBadge
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.shared.formatUnseenPhotoBannerCount

/**
 * Fill colour of the AI suggestion pill; its icon and text are drawn white on top of it.
 */
private val AiAccent = Color(0xFF7F77DD)

/**
 * Badges appear left to right in a fixed order (shared, AI, sync), spaced 4dp apart. A count of
 * zero or less draws no badge, so when all three counts are zero the Row is empty. The shared
 * count goes straight to UnseenCountBadge rather than through AlbumLifecycleBadge.
 */
@Composable
fun AlbumLifecycleBadgeRow(
    sharedNewCount: Int,
    aiSuggestCount: Int,
    syncPendingCount: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (sharedNewCount > 0) {
            UnseenCountBadge(sharedNewCount)
        }
        if (aiSuggestCount > 0) {
            AlbumLifecycleBadge(AlbumLifecycleBadgeKind.AiSuggest, aiSuggestCount)
        }
        if (syncPendingCount > 0) {
            AlbumLifecycleBadge(AlbumLifecycleBadgeKind.SyncPending, syncPendingCount)
        }
    }
}

/**
 * Draws one pill for the given kind. The guard repeats the positive-count check, so a direct call
 * with 0 draws nothing. The AiSuggest and SyncPending branches differ only in fill colour and
 * icon. Their icons have a null contentDescription, so the count text is the only content read
 * out.
 */
@Composable
private fun AlbumLifecycleBadge(
    kind: AlbumLifecycleBadgeKind,
    count: Int,
) {
    if (count <= 0) return
    // The count is shown as a plain decimal, so 1200 appears as "1200".
    val label = count.toString()
    when (kind) {
        AlbumLifecycleBadgeKind.SharedNew -> UnseenCountBadge(count)
        AlbumLifecycleBadgeKind.AiSuggest -> {
            // A 50 percent corner radius makes both ends of the badge fully round, whatever its
            // width.
            Surface(shape = RoundedCornerShape(50), color = AiAccent) {
                Row(
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = Color.White,
                    )
                    Text(
                        label,
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        AlbumLifecycleBadgeKind.SyncPending -> {
            Surface(shape = RoundedCornerShape(50), color = SysaTraColors.warning) {
                Row(
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.CloudUpload,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = Color.White,
                    )
                    Text(
                        label,
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * The photo count is groupCount when one is given, otherwise album.photoCount. The extra is the
 * first match in this order: shared new, contribution, AI, sync, print. If none match, there is no
 * extra and only the rolling flag is set. Example: shared 0, contribution 0, AI 3, sync 5 gives
 * the AI extra with args [3], and the sync count is not shown.
 */
fun albumGridSubtitleSpec(
    album: AlbumDto,
    sharedNewCount: Int,
    lifecycle: AlbumLifecycleCounts,
    groupCount: Int? = null,
    printCounts: AlbumPrintCounts? = null,
    storedRollingAlbumId: String = "",
): AlbumGridSubtitleSpec {
    val count = groupCount ?: album.photoCount
    // isOwnedByMe must be exactly true, so null counts as not owned. The flag is only used in the
    // final branch, so any status extra hides the rolling label.
    val showRollingLabel =
        RollingAlbum.isRollingAlbum(
            albumId = album.id,
            storedRollingId = storedRollingAlbumId,
            serverType = album.type,
        ) && album.isOwnedByMe == true
    // printRes is null when printCounts is null, when the print feature is off, or when
    // gridSubtitleRes returns null for this album.
    val printRes =
        printCounts
            ?.takeIf { PrintSurfaceFeature.isEnabled() }
            ?.gridSubtitleRes(album)
    // Unprinted is preferred over printed. With unprinted 2 and printed 7 the args are [2]. With
    // unprinted 0 and printed 7 they are [7]. When both are zero the print resource is formatted
    // with no arguments.
    val printExtraArgs =
        when {
            printRes == null -> emptyList()
            printCounts != null && printCounts.unprinted > 0 -> listOf(printCounts.unprinted)
            printCounts != null && printCounts.printed > 0 -> listOf(printCounts.printed)
            else -> emptyList()
        }
    when {
        sharedNewCount > 0 ->
            return AlbumGridSubtitleSpec(
                photoCount = count,
                extraRes = R.string.albums_grid_new_extra,
                extraArgs = listOf(formatUnseenPhotoBannerCount(sharedNewCount)),
            )
        lifecycle.sharedContributionCount > 0 ->
            return AlbumGridSubtitleSpec(
                photoCount = count,
                extraRes = R.string.albums_grid_contribution_extra,
                extraArgs = listOf(lifecycle.sharedContributionCount),
            )
        lifecycle.aiSuggestCount > 0 ->
            return AlbumGridSubtitleSpec(
                photoCount = count,
                extraRes = R.string.albums_grid_ai_extra,
                extraArgs = listOf(lifecycle.aiSuggestCount),
            )
        lifecycle.syncPendingCount > 0 ->
            return AlbumGridSubtitleSpec(
                photoCount = count,
                extraRes = R.string.albums_grid_sync_extra,
                extraArgs = listOf(lifecycle.syncPendingCount),
            )
        printRes != null ->
            return AlbumGridSubtitleSpec(
                photoCount = count,
                extraRes = printRes,
                extraArgs = printExtraArgs,
            )
        else ->
            return AlbumGridSubtitleSpec(
                photoCount = count,
                rollingOwned = showRollingLabel,
            )
    }
}

@Composable
fun albumGridSubtitle(
    album: AlbumDto,
    sharedNewCount: Int,
    lifecycle: AlbumLifecycleCounts,
    groupCount: Int? = null,
    printCounts: AlbumPrintCounts? = null,
    storedRollingAlbumId: String = "",
): String {
    val spec =
        albumGridSubtitleSpec(
            album = album,
            sharedNewCount = sharedNewCount,
            lifecycle = lifecycle,
            groupCount = groupCount,
            printCounts = printCounts,
            storedRollingAlbumId = storedRollingAlbumId,
        )
    // The same photoCount picks the plural form and fills the placeholder, so 1 picks the singular
    // form.
    val photoLabel = pluralStringResource(R.plurals.albums_photo_count, spec.photoCount, spec.photoCount)
    val extra =
        when {
            // The list is spread into the format varargs. extraRes is checked before rollingOwned,
            // so a status extra wins over the rolling name.
            spec.extraRes != null -> stringResource(spec.extraRes, *spec.extraArgs.toTypedArray())
            spec.rollingOwned -> stringResource(RollingAlbum.displayNameRes())
            else -> null
        }
    return if (extra != null) {
        // The joined template takes the photo label and the extra as its two arguments.
        stringResource(R.string.albums_grid_subtitle_joined, photoLabel, extra)
    } else {
        photoLabel
    }
}
