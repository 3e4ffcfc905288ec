/*
 * Renders a shared album as a three-column photo grid with a top bar, an optional new-photos
 * banner or new-photos filter mode, and a bottom bar for acting on selected photos. Helpers below
 * pick and order the photos to show. The screen holds no album data of its own. The caller passes
 * the album dto, the resolved displayPhotos list, the unseen fingerprint set and the filter flag,
 * and gets the user's actions back through callbacks. resolveSharedAlbumDisplayPhotos produces a
 * list of that shape from all photos. The only local state is the selection and the menu
 * visibility. Both are kept in remember, so they survive recomposition but not leaving the
 * composition.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.common.PrintSurfaceFeature
import com.sysatra.core.design.components.UnseenCountBadge
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.SharedAlbumDetailDto
import com.sysatra.core.model.SharedAlbumPhotoDto
import com.sysatra.feature.common.PhotoGridThumbnail
import com.sysatra.feature.common.ShareRemoteImageLoader

import java.time.Instant

/** @deprecated Shared album detail is unified onto [AlbumDetailScreen]; kept for reference only. */
@Deprecated(
    "Shared album detail is unified onto AlbumDetailScreen; kept for reference only.",
    level = DeprecationLevel.WARNING,
)
/**
 * The body is picked in a fixed order: a spinner while isLoading, then a missing-album message
 * when dto is null, otherwise the grid. isLoading wins even when dto is already present. Selection
 * is keyed by fingerprintId, so the lists handed to onRequestOriginal and onFamilyPrintRequest
 * hold fingerprint ids, not photo ids.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharedAlbumDetailScreen(
    dto: SharedAlbumDetailDto?,
    newPhotoCount: Int,
    displayPhotos: List<SharedAlbumPhotoDto>,
    unseenFingerprintIds: Set<String>,
    isNewPhotosFilter: Boolean,
    isLoading: Boolean,
    onNavigateBack: () -> Unit,
    onRevealNewPhotos: () -> Unit,
    onClearNewPhotosFilter: () -> Unit,
    onRequestOriginal: (List<String>) -> Unit,
    onFamilyPrintRequest: (List<String>) -> Unit,
    onOpenInbox: () -> Unit,
    onMenuAction: (SharedAlbumMenuAction) -> Unit = {},
) {
    // Holds the fingerprintIds toggled by cell taps. Nothing here resets it when displayPhotos or
    // the filter changes, so the bottom-bar count can include selected photos that are not
    // currently shown.
    var selectedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Drives the overflow DropdownMenu. Each menu item sets it back to false before calling
    // onMenuAction, so the menu closes as the action is dispatched.
    var menuExpanded by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = when {
                                // Filter mode replaces the album title with a fixed filter label.
                                // Outside filter mode, a null dto falls back to a generic title
                                // string.
                                isNewPhotosFilter -> stringResource(R.string.shared_new_photos_filter_title)
                                else -> dto?.title ?: stringResource(R.string.shared_album_fallback_title)
                            },
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The subtitle shows the displayed (filtered) photo count in filter mode,
                        // or the member count once the album is loaded. When the filter is off and
                        // dto is null, no subtitle is shown.
                        if (isNewPhotosFilter) {
                            Text(
                                text = stringResource(
                                    R.string.shared_new_photos_filter_meta,
                                    displayPhotos.size,
                                ),
                                color = SysaTraColors.textSecondary,
                            )
                        } else if (dto != null) {
                            Text(
                                text = stringResource(R.string.shared_detail_members, dto.members.size),
                                color = SysaTraColors.textSecondary,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.shared_back),
                        )
                    }
                },
                actions = {
                    if (isNewPhotosFilter) {
                        // In filter mode the actions collapse to this single button that clears
                        // the filter. The badge, inbox link and overflow menu are hidden until the
                        // filter is off.
                        TextButton(onClick = onClearNewPhotosFilter) {
                            Text(
                                text = stringResource(R.string.shared_detail_view_all),
                                color = SysaTraColors.primary,
                            )
                        }
                    } else if (newPhotoCount > 0) {
                        // Shown only outside filter mode and only for a positive count. A count of
                        // zero or below shows nothing.
                        UnseenCountBadge(
                            count = newPhotoCount,
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                    if (!isNewPhotosFilter) {
                        Text(
                            text = stringResource(R.string.shared_detail_inbox),
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .clickable(onClick = onOpenInbox),
                            color = SysaTraColors.primary,
                        )
                        // The Box anchors the DropdownMenu to the overflow icon, so the menu opens
                        // next to it rather than at the bar's origin.
                        Box {
                            IconButton(onClick = { menuExpanded = true }) {
                                Icon(
                                    Icons.Default.MoreVert,
                                    contentDescription = stringResource(R.string.shared_more),
                                )
                            }
                            DropdownMenu(
                                expanded = menuExpanded,
                                onDismissRequest = { menuExpanded = false },
                            ) {
                                DropdownMenuItem(
                                    text = {
                                        Text(stringResource(R.string.shared_detail_invite))
                                    },
                                    onClick = {
                                        menuExpanded = false
                                        onMenuAction(SharedAlbumMenuAction.Invite)
                                    },
                                )
                                DropdownMenuItem(
                                    text = {
                                        Text(stringResource(R.string.shared_detail_leave))
                                    },
                                    onClick = {
                                        menuExpanded = false
                                        onMenuAction(SharedAlbumMenuAction.Leave)
                                    },
                                )
                                DropdownMenuItem(
                                    text = {
                                        Text(stringResource(R.string.shared_detail_settings))
                                    },
                                    onClick = {
                                        menuExpanded = false
                                        onMenuAction(SharedAlbumMenuAction.Settings)
                                    },
                                )
                            }
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (selectedIds.isNotEmpty()) {
                // The bottom bar exists only while at least one photo is selected. Toggling off
                // the last selection removes it and returns the space to the grid.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The flag is read on every recomposition, so the print button can appear or
                    // vanish without the selection changing. The request-original button is always
                    // present.
                    if (PrintSurfaceFeature.isEnabled()) {
                        TextButton(onClick = { onFamilyPrintRequest(selectedIds.toList()) }) {
                            Text(stringResource(R.string.shared_family_print_request))
                        }
                    }
                    // weight(1f) gives this button all row width left over after the optional
                    // print button.
                    SysaTraPrimaryButton(
                        onClick = { onRequestOriginal(selectedIds.toList()) },
                        modifier = Modifier.weight(1f),
                    ) {
                        // The label carries the selection size; for example, three selected
                        // fingerprints format the request string with 3.
                        Text(
                            text = stringResource(
                                R.string.shared_detail_request_count,
                                selectedIds.size,
                            ),
                        )
                    }
                }
            }
        },
    ) { padding ->
        if (isLoading) {
            // The loading and missing-album boxes fill the whole area without applying the
            // Scaffold padding, so they centre within the full screen.
            Box(
                Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = SysaTraColors.primary)
            }
            // Leaves the content lambda early so neither the missing-album message nor the grid is
            // composed while loading.
            return@Scaffold
        }
        if (dto == null) {
            Box(
                Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.shared_album_missing),
                    color = SysaTraColors.textSecondary,
                )
            }
            return@Scaffold
        }

        // The Scaffold padding is applied first, so the grid clears the top bar and the bottom bar
        // when the bar is shown. The 8dp side margin is then added inside that padding.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Outside filter mode, with at least one new photo, a full-width banner sits above the
            // grid. Tapping it hands the reveal to the caller through onRevealNewPhotos.
            if (!isNewPhotosFilter && newPhotoCount > 0) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    SharedNewPhotosBanner(
                        count = newPhotoCount,
                        onClick = onRevealNewPhotos,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                }
            }
            // The filter banner appears in filter mode whatever the photo count, including when
            // the empty message follows.
            if (isNewPhotosFilter) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    SharedNewPhotosFilterBanner()
                }
            }
            // The empty message appears only in filter mode. An empty unfiltered album shows a
            // grid with no items and no message.
            if (displayPhotos.isEmpty() && isNewPhotosFilter) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.shared_new_photos_empty),
                            color = SysaTraColors.textSecondary,
                        )
                    }
                }
                // Returns from the grid's content builder so the items block below is never
                // registered for the empty filtered case.
                return@LazyVerticalGrid
            }
            // Item keys use photo id while selection and the new flag use fingerprintId. Keys must
            // be unique within displayPhotos, because duplicate keys make the lazy grid fail.
            items(
                count = displayPhotos.size,
                key = { displayPhotos[it].id },
            ) { index ->
                val photo = displayPhotos[index]
                // A tap toggles the photo's fingerprint in the selection. Because a new immutable
                // set is assigned each time, the state change triggers recomposition of every cell
                // and of the bottom bar.
                SharedPhotoCell(
                    dto = photo,
                    selected = photo.fingerprintId in selectedIds,
                    isNew = photo.fingerprintId in unseenFingerprintIds,
                    onClick = {
                        selectedIds = if (photo.fingerprintId in selectedIds) {
                            // If the same fingerprint appears on two photos, both cells toggle
                            // together, since they share one selection entry.
                            selectedIds - photo.fingerprintId
                        } else {
                            selectedIds + photo.fingerprintId
                        }
                    },
                )
            }
        }
    }
}

/**
 * Draws one square tile, with the thumbnail at the bottom, the status badge at top-left and, for
 * new photos, a label at top-right. A new photo is marked twice: by an accent border and by the
 * top-right label. Selection is shown only through the background colour.
 */
@Composable
internal fun SharedPhotoCell(
    dto: SharedAlbumPhotoDto,
    selected: Boolean,
    isNew: Boolean,
    onClick: () -> Unit,
) {
    // Uses a plain Modifier when the photo is not new, so then() adds no border.
    val newBorder = if (isNew) {
        Modifier.border(
            width = 2.dp,
            color = SysaTraColors.accent,
            shape = RoundedCornerShape(4.dp),
        )
    } else {
        Modifier
    }
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .then(newBorder)
            .clickable(onClick = onClick)
            .background(
                if (selected) SysaTraColors.primarySubtle else SysaTraColors.border.copy(alpha = 0.3f),
            ),
    ) {
        // Prefers thumbUrl and falls back to shareImageUrl. When both are null, only the
        // background and badges are drawn.
        val thumb = dto.thumbUrl ?: dto.shareImageUrl
        if (thumb != null) {
            // The cache key is built with null as the first argument and the fingerprint id as the
            // second. Tiles with the same fingerprint therefore resolve the same cache key.
            PhotoGridThumbnail(
                uri = thumb,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                shareCrypto = dto.shareCrypto,
                shareStableCacheKey = ShareRemoteImageLoader.thumbCacheKey(null, dto.fingerprintId),
            )
        }
        // The status badge is always placed, whatever the new or selected state. What it shows
        // depends only on originalStateEnum.
        SharedAlbumStatusBadge(
            state = dto.originalStateEnum(),
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(4.dp),
        )
        if (isNew) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp),
                shape = RoundedCornerShape(4.dp),
                color = SysaTraColors.accent,
            ) {
                Text(
                    text = stringResource(R.string.shared_detail_new_badge),
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                    color = Color.White,
                )
            }
        }
    }
}

// Newest first; falls back to addedAt when takenAt is missing or unparsable, then to 0.
private fun sortPhotosByCaptureDate(photos: List<SharedAlbumPhotoDto>): List<SharedAlbumPhotoDto> =
    photos.sortedByDescending { photo ->
        photo.takenAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: runCatching { Instant.parse(photo.addedAt).toEpochMilli() }.getOrDefault(0L)
    }

/**
 * Sorts newest addedAt first. An unparsable addedAt maps to 0 and sinks to the end. For example,
 * keys 2000, 0 and 1500 come out ordered 2000, 1500, 0. sortedByDescending is stable, so ties keep
 * their input order.
 */
private fun sortPhotosByAddedAt(photos: List<SharedAlbumPhotoDto>): List<SharedAlbumPhotoDto> =
    photos.sortedByDescending { photo ->
        runCatching { Instant.parse(photo.addedAt).toEpochMilli() }.getOrDefault(0L)
    }

/**
 * Chooses both the content and the order of the grid. Filter mode keeps only unseen photos and
 * orders them by when they were added. Otherwise every photo is ordered by capture date, with the
 * fallbacks described above.
 */
fun resolveSharedAlbumDisplayPhotos(
    allPhotos: List<SharedAlbumPhotoDto>,
    showNewPhotosOnly: Boolean,
    unseenFingerprintIds: Set<String>,
): List<SharedAlbumPhotoDto> {
    // An empty unseen set in filter mode yields an empty list, which the screen shows as the
    // filtered empty message.
    if (showNewPhotosOnly) {
        // Matches on fingerprintId, the same key the screen uses for its new-photo border and
        // label.
        return sortPhotosByAddedAt(allPhotos.filter { unseenFingerprintIds.contains(it.fingerprintId) })
    }
    // Unfiltered results include unseen photos too. They are ordered among the rest by capture
    // date, not grouped at the top.
    return sortPhotosByCaptureDate(allPhotos)
}
