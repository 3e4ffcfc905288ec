/*
 * Builds the album-detail selection-mode chrome: a top bar with a select-all toggle, a count-based
 * title and a cancel button, and a bottom bar with a social-publish primary action above secondary
 * actions. It also maps grid cells back to photo fingerprint ids. Both composables keep no state
 * of their own: callers pass in counts and flags, and taps go back through the callbacks.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.sysatra.core.common.PrintSurfaceFeature
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.PhotoGridCellData
import com.sysatra.feature.common.PhotoGridSelectionBottomAction
import com.sysatra.feature.common.photoGridSelectAllLabel
import com.sysatra.feature.common.photoGridSelectionTitle
import com.sysatra.feature.socialpublish.domain.SocialDraftJoinCTAPolicy
import com.sysatra.feature.socialpublish.ui.SocialPublishSelectionBottomChrome

/**
 * Scans the photos in order and returns the fingerprintId of the first photo whose mapped cell id
 * equals the cell's id. Returns null when no photo matches or the matching photo has no
 * fingerprintId.
 */
internal fun resolveAlbumDetailFingerprintId(
    cell: PhotoGridCellData,
    photos: List<AlbumDetailPhotoItem>,
): String? =
    photos
        .firstOrNull { AlbumDetailGridCellMapper.cellId(it) == cell.id }
        ?.fingerprintId

/**
 * Same lookup as the overload above, keyed by a raw cell id for callers that hold only the id.
 */
internal fun resolveAlbumDetailFingerprintId(
    cellId: Long,
    photos: List<AlbumDetailPhotoItem>,
): String? =
    photos
        .firstOrNull { AlbumDetailGridCellMapper.cellId(it) == cellId }
        ?.fingerprintId

@Composable
fun AlbumDetailSelectionTopBar(
    albumTitle: String,
    selectedCount: Int,
    photoCount: Int,
    onToggleSelectAll: () -> Unit,
    onExitSelection: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The title comes from photoGridSelectionTitle, given the selected and visible counts, with
    // the album title as its default.
    TopAppBar(
        modifier = modifier,
        title = {
            Text(
                text = photoGridSelectionTitle(
                    selectedCount = selectedCount,
                    visibleCount = photoCount,
                    defaultTitle = albumTitle,
                ),
                color = SysaTraColors.textPrimary,
            )
        },
        navigationIcon = {
            TextButton(onClick = onToggleSelectAll) {
                // The select-all label is derived from both counts, so it can change as the
                // selection grows to cover the whole album.
                Text(
                    text = photoGridSelectAllLabel(selectedCount, photoCount),
                    color = SysaTraColors.primary,
                )
            }
        },
        actions = {
            TextButton(onClick = onExitSelection) {
                Text(
                    text = stringResource(com.sysatra.feature.common.R.string.common_cancel),
                    color = SysaTraColors.textSecondary,
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = SysaTraColors.background,
        ),
    )
}

@Composable
fun AlbumDetailSelectionBottomBar(
    selectedCount: Int,
    hasOriginals: Boolean,
    mosaicEnabled: Boolean = true,
    printEnabled: Boolean = false,
    removeEnabled: Boolean,
    photoCount: Int = 0,
    coverEnabled: Boolean,
    isCoverSet: Boolean = false,
    onPublishSocial: () -> Unit,
    onRemove: () -> Unit,
    onAddToPrintQueue: () -> Unit,
    onRequestOriginal: () -> Unit,
    onSetCover: () -> Unit,
    onMosaic: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // removeEnabled feeds both showsRemoveAction and canRemovePhotos. Print shows only when
    // printEnabled is true and PrintSurfaceFeature.isEnabled() is also true. photoCount is passed
    // as requestableOriginalCount.
    val specs = AlbumDetailSelectionSecondaryActions.resolve(
        selectedCount = selectedCount,
        showsMosaic = mosaicEnabled,
        showsRemoveAction = removeEnabled,
        canRemovePhotos = removeEnabled,
        showsPrint = printEnabled && PrintSurfaceFeature.isEnabled(),
        showsSetCover = coverEnabled,
        showsRequestOriginal = hasOriginals,
        requestableOriginalCount = photoCount,
    )
    // map keeps the resolver's order, so the buttons appear in the order resolve returns the
    // specs.
    val secondaryActions = specs.map { spec ->
        val label = stringResource(spec.labelRes, *spec.formatArgs.toTypedArray())
        // The when is used as a value, so it must cover every kind. Adding a kind requires a new
        // branch and callback here.
        val onClick = when (spec.kind) {
            AlbumDetailSelectionSecondaryKind.MOSAIC -> onMosaic
            AlbumDetailSelectionSecondaryKind.REMOVE -> onRemove
            AlbumDetailSelectionSecondaryKind.PRINT -> onAddToPrintQueue
            AlbumDetailSelectionSecondaryKind.REQUEST_ORIGINAL -> onRequestOriginal
            AlbumDetailSelectionSecondaryKind.SET_COVER -> onSetCover
        }
        PhotoGridSelectionBottomAction(
            label = label,
            onClick = onClick,
            enabled = spec.enabled,
        )
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(SysaTraColors.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The primary button is enabled only while at least one photo is selected. Its label
        // resource is chosen from isCoverSet through SocialDraftJoinCTAPolicy.
        SocialPublishSelectionBottomChrome(
            primaryLabel = stringResource(SocialDraftJoinCTAPolicy.titleRes(isCoverSet)),
            onPrimary = onPublishSocial,
            primaryEnabled = selectedCount > 0,
            secondaryActions = secondaryActions,
        )
    }
}
