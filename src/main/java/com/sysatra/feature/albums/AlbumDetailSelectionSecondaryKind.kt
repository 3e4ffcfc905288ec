/*
 * Lists the secondary selection actions that an AlbumDetailSelectionSecondarySpec can describe.
 */
package com.sysatra.feature.albums

internal enum class AlbumDetailSelectionSecondaryKind {
    MOSAIC,
    REMOVE,
    PRINT,
    SET_COVER,
    REQUEST_ORIGINAL
}
