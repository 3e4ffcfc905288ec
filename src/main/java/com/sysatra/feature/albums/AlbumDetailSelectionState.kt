/*
 * Holds whether album-detail selection mode is active and which fingerprint ids are selected.
 */
package com.sysatra.feature.albums

data class AlbumDetailSelectionState(
    val isActive: Boolean = false,
    val selectedFingerprintIds: Set<String> = emptySet()
)
