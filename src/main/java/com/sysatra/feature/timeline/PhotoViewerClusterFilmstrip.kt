/*
 * Draws the photo viewer's horizontal filmstrips: a plain strip over an album's photos and a
 * framed strip over an active cluster, with a header and long-press menus. Both reduce their input
 * to the visible photos, keep the current photo scrolled into view through a LaunchedEffect, and
 * render a LazyRow keyed by albumFilmstripKey. Every item goes through ClusterFilmstripThumbnail,
 * which draws FilmstripThumbnailImage and owns the per-item menu state. Menu actions and selection
 * are passed back out as photo ids through callbacks.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ViewModule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.feature.common.PhotoGridThumbnail

/**
 * Used both as the on-screen thumbnail size and, converted to pixels, as the cell size for loading
 * the image, so changing it changes both.
 */
internal val ThumbSize = 44.dp
internal val ThumbCornerRadius = 6.dp
private val ThumbSpacing = 4.dp

/**
 * The album strip never offers a menu or a representative badge; every thumbnail only reports a
 * tap through onSelectPhoto.
 */
@Composable
fun PhotoViewerAlbumFilmstrip(
    photos: List<TimelinePhoto>,
    currentPhotoId: Long,
    onSelectPhoto: (Long) -> Unit,
    modifier: Modifier = Modifier,
    scrollEnabled: Boolean = true,
) {
    // Deduplication is remembered against photos, so it reruns only when that list changes, not
    // when only the current photo changes.
    val distinctPhotos = remember(photos) {
        AlbumPhotoViewerMapper.distinctByFingerprintPreferringLocal(photos)
    }
    // Not remembered: the visible subset is recomputed on each recomposition because it depends on
    // currentPhotoId.
    val visiblePhotos = SceneMemberResolver.visibleMembers(
        members = distinctPhotos,
        currentPhotoId = currentPhotoId,
    )
    val listState = rememberLazyListState()

    // Keyed on currentPhotoId and distinctPhotos, not on visiblePhotos, so it uses the visible
    // list captured at launch. If the current photo is not visible, indexOfFirst gives -1 and no
    // scroll happens; if it is fourth in the strip, the strip animates to index 3.
    LaunchedEffect(currentPhotoId, distinctPhotos) {
        val index = visiblePhotos.indexOfFirst { p -> p.id == currentPhotoId }
        if (index >= 0) listState.animateScrollToItem(index)
    }

    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(horizontal = 12.dp),
        state = listState,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(ThumbSpacing),
        userScrollEnabled = scrollEnabled,
    ) {
        // Stable keys let LazyRow keep item state, such as an open menu, attached to the same
        // photo when the list is reordered or filtered.
        items(
            items = visiblePhotos,
            key = { photo -> albumFilmstripKey(photo) },
        ) { photo ->
            ClusterFilmstripThumbnail(
                photo = photo,
                isSelected = photo.id == currentPhotoId,
                isRepresentative = false,
                onClick = { onSelectPhoto(photo.id) },
                onFirstMenuAction = null,
                onSecondMenuAction = null,
                showMenu = false,
            )
        }
    }
}

/**
 * Same scroll-to-current behavior as the album strip, inside a tinted frame with a kind-specific
 * header and optional remove and set-as-cover actions.
 */
@Composable
fun PhotoViewerClusterFilmstrip(
    cluster: PhotoViewerClusterMode.ActiveCluster,
    currentPhotoId: Long,
    onSelectPhoto: (Long) -> Unit,
    actions: PhotoViewerClusterFilmstripActions = PhotoViewerClusterFilmstripActions(),
    modifier: Modifier = Modifier,
    scrollEnabled: Boolean = true,
) {
    val members = cluster.members
    // Members shown in the row may be fewer than cluster.members; the header count still uses the
    // full member list.
    val visibleMembers = PhotoViewerClusterMode.visibleMembers(cluster, currentPhotoId)
    val listState = rememberLazyListState()
    val (icon, label) = clusterHeader(cluster)

    // Relaunches when the current photo or the member list changes, scrolling to the current
    // photo's position among the visible members only.
    LaunchedEffect(currentPhotoId, members) {
        val index = visibleMembers.indexOfFirst { p -> p.id == currentPhotoId }
        if (index >= 0) listState.animateScrollToItem(index)
    }

    // The clip comes before the background so the tint follows the rounded corners; the border
    // reuses the same shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(SysaTraRadius.md.dp))
            .background(SysaTraColors.accent.copy(alpha = 0.12f))
            .border(0.5.dp, SysaTraColors.accent.copy(alpha = 0.35f), RoundedCornerShape(SysaTraRadius.md.dp))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.padding(start = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = SysaTraColors.accent,
            )
            Text(
                text = label,
                color = SysaTraColors.accent,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(ThumbSpacing),
            userScrollEnabled = scrollEnabled,
        ) {
            items(
                items = visibleMembers,
                key = { photo -> albumFilmstripKey(photo) },
            ) { photo ->
                val isSelected = photo.id == currentPhotoId
                // Only duplicate clusters show a badge, and only on the first entry of the full
                // member list, so the badge is absent when that member is not visible.
                val isRepresentative = cluster.kind == PhotoViewerClusterMode.FilmstripKind.Duplicate &&
                    cluster.members.firstOrNull()?.id == photo.id
                // Each nullable action is wrapped to bind this photo's id, or stays null. showMenu
                // is false for the selected photo, which suppresses only the remove entry;
                // set-as-cover can still appear there.
                ClusterFilmstripThumbnail(
                    photo = photo,
                    isSelected = isSelected,
                    isRepresentative = isRepresentative,
                    onClick = { onSelectPhoto(photo.id) },
                    onFirstMenuAction = actions.onRemoveFromScene?.let { onRemove -> { onRemove(photo.id) } },
                    onSecondMenuAction = actions.onSetAsCover?.let { onSet -> { onSet(photo.id) } },
                    showMenu = !isSelected,
                )
            }
        }
    }
}

/**
 * The photo id is appended even when a fingerprint exists, so two photos sharing a fingerprint
 * still get distinct keys. For example, fingerprint "abc" with id 12 gives "fp:abc:12", while a
 * null or blank fingerprint gives "local:12".
 */
fun albumFilmstripKey(photo: TimelinePhoto): String {
    photo.serverFingerprintId?.takeIf { it.isNotBlank() }?.let { return "fp:$it:${photo.id}" }
    return "local:${photo.id}"
}

/**
 * Composable only because stringResource must be read in composition; the count passed to the
 * string is the total member count.
 */
@Composable
private fun clusterHeader(cluster: PhotoViewerClusterMode.ActiveCluster): Pair<ImageVector, String> {
    return when (cluster.kind) {
        PhotoViewerClusterMode.FilmstripKind.Scene -> Icons.Outlined.ViewModule to
            stringResource(R.string.timeline_cluster_scene_count, cluster.members.size)
        PhotoViewerClusterMode.FilmstripKind.Duplicate -> Icons.Outlined.ContentCopy to
            stringResource(R.string.timeline_cluster_duplicate_count, cluster.members.size)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ClusterFilmstripThumbnail(
    photo: TimelinePhoto,
    isSelected: Boolean,
    isRepresentative: Boolean,
    onClick: () -> Unit,
    onFirstMenuAction: (() -> Unit)?,
    onSecondMenuAction: (() -> Unit)?,
    showMenu: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on photo.id so a recycled item showing a different photo starts with its menu closed.
    var menuExpanded by remember(photo.id) { mutableStateOf(false) }
    val thumbShape = RoundedCornerShape(ThumbCornerRadius)
    // Unselected thumbnails get a transparent border of the same width, so only the color changes
    // with selection.
    val borderModifier = if (isSelected) {
        Modifier.border(2.dp, SysaTraColors.primary, thumbShape)
    } else {
        Modifier.border(2.dp, Color.Transparent, thumbShape)
    }
    // The first entry needs showMenu and an action; the second needs only its action. Example: a
    // selected thumbnail with both actions still has a menu, containing just set-as-cover.
    val hasMenu = (
        showMenu && onFirstMenuAction != null
        ) || onSecondMenuAction != null

    Box(modifier = modifier) {
        // Unselected thumbnails are dimmed to 72% opacity; the clip precedes the border and the
        // click handling so both follow the rounded shape.
        Box(
            modifier = Modifier
                .size(ThumbSize)
                .alpha(if (isSelected) 1f else 0.72f)
                .clip(thumbShape)
                .then(borderModifier)
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = if (hasMenu) {
                        { menuExpanded = true }
                    } else {
                        // With no menu entries, long press is disabled rather than opening an
                        // empty menu.
                        null
                    },
                ),
        ) {
            // The image fills the box, and the badge is drawn on top of it at the top-end corner.
            FilmstripThumbnailImage(photo, Modifier.matchParentSize())
            if (isRepresentative) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = stringResource(R.string.timeline_cd_representative),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(2.dp)
                        .size(14.dp),
                    tint = SysaTraColors.primary,
                )
            }
        }

        // Anchored to the outer Box, so the menu opens at the thumbnail. Each entry closes the
        // menu before calling its action.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
        ) {
            // Matches the first half of hasMenu, so this entry appears exactly when long press was
            // enabled through it.
            if (showMenu && onFirstMenuAction != null) {
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.timeline_scene_member_menu_remove)) },
                    onClick = {
                        menuExpanded = false
                        onFirstMenuAction()
                    },
                )
            }
            if (onSecondMenuAction != null) {
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.timeline_scene_member_menu_set_representative)) },
                    onClick = {
                        menuExpanded = false
                        onSecondMenuAction()
                    },
                )
            }
        }
    }
}

/**
 * Converts ThumbSize to whole pixels for the loader; at density 2.0, 44dp becomes 88 px.
 */
@Composable
internal fun FilmstripThumbnailImage(photo: TimelinePhoto, modifier: Modifier = Modifier) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    PhotoGridThumbnail(
        uri = photo.uri,
        contentDescription = photo.displayName,
        modifier = modifier,
        cellSizePx = with(density) { ThumbSize.roundToPx() },
        isVideo = photo.isVideo,
        shareCrypto = photo.shareCrypto,
        shareStableCacheKey = photo.shareStableCacheKey,
    )
}
