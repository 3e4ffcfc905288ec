/*
 * Holds dp corner radius and padding values for the add-photos badge.
 */
package com.sysatra.feature.albums

internal object AlbumAddPhotosBadge {
    const val CornerRadiusDp = 4
    const val HorizontalPaddingDp = 4
    const val VerticalPaddingDp = 2
    const val OverlayPaddingDp = 6
}
