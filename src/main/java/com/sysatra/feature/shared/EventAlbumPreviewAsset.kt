/*
 * Holds one candidate asset's id, Uri string and media kind flags.
 */
package com.sysatra.feature.shared

data class EventAlbumPreviewAsset(
    val localAssetId: String,
    val uri: String,
    val contentKindRaw: String? = null,
    val isScreenshot: Boolean = false,
    val isVideo: Boolean = false,
)
