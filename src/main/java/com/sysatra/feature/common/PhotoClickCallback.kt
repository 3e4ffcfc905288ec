/*
 * Binds one photo to a handler so it becomes a no-argument click callback.
 */
package com.sysatra.feature.common

internal class PhotoClickCallback(
    private val handler: (PhotoGridCellData) -> Unit,
    private val photo: PhotoGridCellData,
) : () -> Unit {
    override fun invoke() {
        handler(photo)
    }
}
