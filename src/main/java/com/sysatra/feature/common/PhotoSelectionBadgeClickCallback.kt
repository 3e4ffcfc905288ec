/*
 * Binds one photo to the selection-badge handler as a no-argument callback.
 */
package com.sysatra.feature.common

internal class PhotoSelectionBadgeClickCallback(
    private val handler: (PhotoGridCellData) -> Unit,
    private val photo: PhotoGridCellData,
) : () -> Unit {
    override fun invoke() {
        handler(photo)
    }
}
