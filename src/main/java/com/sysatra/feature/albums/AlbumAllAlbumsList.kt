/*
 * Builds the sectioned album grid and a few small helpers around it. AlbumAllAlbumsList asks
 * AlbumDisplayCatalog for sections again only when one of its remember keys changes. It then lays
 * out each section as a full-width header followed by two-column tiles, and passes every per-album
 * callback and predicate to AlbumGridTileInteractive unchanged. The titleRes extensions turn
 * section kinds and sort modes into string resources, AlbumActionToast shows a pending toast once
 * and reports it consumed, and HeadlineLargeText draws a bold headline.
 */
package com.sysatra.feature.albums

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumDisplayCatalog
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumListSectionKind
import com.sysatra.core.model.AlbumListSortMode

/**
 * Every album in sections (pinned, family, friends, only me) as a two-column grid. Sections keep
 * the pinned order and sort the rest by [albumListSort]; empty sections are left out.
 */
@Composable
fun AlbumAllAlbumsList(
    displayAlbums: List<AlbumDto>,
    coverPresentation: (AlbumDto) -> AlbumCoverPresentation,
    sharedUnseenCounts: Map<String, Int>,
    lifecycleCounts: Map<String, AlbumLifecycleCounts>,
    groupCount: (AlbumDto) -> Int,
    printCounts: (AlbumDto) -> AlbumPrintCounts,
    derivedSnapshotVersion: Int,
    showsCoverShimmerOnTiles: Boolean,
    pinnedAlbumIds: List<String>,
    albumListSort: AlbumListSortMode,
    onOpenAlbum: (AlbumDto) -> Unit,
    modifier: Modifier = Modifier,
    onRequestDeleteAlbum: (AlbumDto) -> Unit,
    onRequestLeaveSharedAlbum: (AlbumDto) -> Unit,
    onRequestHidePhotosAndDelete: (AlbumDto) -> Unit,
    onAddToHomeScreen: (AlbumDto) -> Unit,
    onTogglePin: (AlbumDto) -> Unit,
    showDeleteAlbum: (AlbumDto) -> Boolean,
    showHidePhotosAndDelete: (AlbumDto) -> Boolean,
    isPinnedToTop: (AlbumDto) -> Boolean,
    canPinMore: Boolean,
    rollingAlbumId: String?,
) {
    // The derived version is part of the key, so covers and counts read again after the
    // snapshot store changes.
    val sections = remember(displayAlbums, pinnedAlbumIds, albumListSort, derivedSnapshotVersion) {
        // The version is never passed to sectionedAlbums and serves only as a key. The lists are
        // compared by equality, so a new but equal list reuses the cached sections.
        AlbumDisplayCatalog.sectionedAlbums(displayAlbums, pinnedAlbumIds, albumListSort)
    }
    // The grid has two fixed columns with 12 dp between them and 16 dp between rows, so header
    // rows are also 16 dp from the tiles around them.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Each section adds one header item spanning all columns, then one tile per album. A tile
        // key joins the section kind with the album id, so an album shown in two sections still
        // gets a unique key, which the lazy grid requires.
        sections.forEach { section ->
            item(key = "header-${section.kind.name}", span = { GridItemSpan(maxLineSpan) }) {
                // The top padding adds to the row spacing, so a header has a little more room
                // above it than below.
                Text(
                    text = stringResource(section.kind.titleRes()),
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textSecondary,
                )
            }
            // An album missing from the count maps falls back to zero and a default
            // AlbumLifecycleCounts. The cover, group and print lambdas run for each tile as it
            // composes.
            items(section.albums, key = { "${section.kind.name}-${it.id}" }) { album ->
                AlbumGridTileInteractive(
                    album = album,
                    coverPresentation = coverPresentation(album),
                    processingCount = sharedUnseenCounts[album.id] ?: 0,
                    lifecycleCounts = lifecycleCounts[album.id] ?: AlbumLifecycleCounts(),
                    showCoverLoading = showsCoverShimmerOnTiles,
                    extraCount = groupCount(album),
                    printCounts = printCounts(album),
                    onClick = { onOpenAlbum(album) },
                    onDelete = onRequestDeleteAlbum,
                    onLeave = onRequestLeaveSharedAlbum,
                    onHide = onRequestHidePhotosAndDelete,
                    onPin = onTogglePin,
                    onAddToHome = onAddToHomeScreen,
                    canDelete = showDeleteAlbum,
                    canHide = showHidePhotosAndDelete,
                    isPinned = isPinnedToTop,
                    canPinMore = canPinMore,
                    showPinAction = true,
                    subtitleNote = rollingAlbumId.orEmpty(),
                )
            }
        }
    }
}

/** Title of a section of the album list. */
internal fun AlbumListSectionKind.titleRes(): Int =
    when (this) {
        // The when has no else branch, so adding a section kind fails to compile until it gets a
        // title here.
        AlbumListSectionKind.PINNED -> R.string.album_list_section_pinned
        AlbumListSectionKind.FAMILY -> R.string.album_list_section_family
        AlbumListSectionKind.FRIENDS -> R.string.album_list_section_friends
        AlbumListSectionKind.ONLY_ME -> R.string.album_list_section_only_me
    }

/** Name of an album list sort mode, as shown in the sort menu and its toast. */
internal fun AlbumListSortMode.titleRes(): Int =
    when (this) {
        // Sort modes use the same exhaustive mapping.
        AlbumListSortMode.RECENT -> R.string.album_list_sort_recent
        AlbumListSortMode.NAME -> R.string.album_list_sort_name
        AlbumListSortMode.PHOTO_COUNT -> R.string.album_list_sort_photo_count
        AlbumListSortMode.CREATED_AT -> R.string.album_list_sort_created_at
    }

/** Shows [toast] once as a system toast, then reports it consumed. */
@Composable
fun AlbumActionToast(toast: AlbumsToast?, onToastConsumed: () -> Unit) {
    val context = LocalContext.current
    // The text is resolved during composition, outside the effect, so the effect block only has to
    // show it.
    val text = toast?.let { albumsToastText(it) }
    // The effect is keyed on the toast, so an equal toast does not show again. A null toast, or
    // one with no text, shows nothing and is not reported consumed.
    LaunchedEffect(toast) {
        if (text != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
            onToastConsumed()
        }
    }
}

/** A screen title in the large headline style. */
@Composable
fun HeadlineLargeText(text: String, modifier: Modifier = Modifier) {
    // Bold replaces the weight that the headlineLarge style carries.
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.headlineLarge,
        fontWeight = FontWeight.Bold,
        color = SysaTraColors.textPrimary,
    )
}
