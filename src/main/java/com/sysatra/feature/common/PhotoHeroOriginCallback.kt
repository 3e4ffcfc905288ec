/*
 * Binds one photo to a handler, forwarding each reported hero origin together with that photo.
 */
package com.sysatra.feature.common

internal class PhotoHeroOriginCallback(
    private val handler: (PhotoGridCellData, PhotoGridHeroOrigin) -> Unit,
    private val photo: PhotoGridCellData,
) : (PhotoGridHeroOrigin) -> Unit {
    override fun invoke(origin: PhotoGridHeroOrigin) {
        handler(photo, origin)
    }
}
