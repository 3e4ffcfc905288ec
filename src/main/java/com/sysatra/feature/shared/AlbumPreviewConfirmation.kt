/*
 * Carries an album id with its selected, unselected and optionally deferred id lists.
 */
package com.sysatra.feature.shared

data class AlbumPreviewConfirmation(
    val albumId: String,
    val selectedIds: List<String>,
    val unselectedIds: List<String>,
    val deferredIds: List<String> = emptyList(),
)
