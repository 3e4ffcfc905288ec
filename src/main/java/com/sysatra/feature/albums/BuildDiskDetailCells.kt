/*
 * Turns album detail photo items into photo grid cells through
 * AlbumDetailGridCellMapper.fromPhotos.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.PhotoGridCellData
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.buildDiskDetailCells(photos: List<AlbumDetailPhotoItem>): List<PhotoGridCellData> =
    AlbumDetailGridCellMapper.fromPhotos(photos)
