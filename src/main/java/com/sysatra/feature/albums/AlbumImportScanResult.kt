/*
 * Bundles the candidates from one scan with its already-in-album count and scanned count.
 */
package com.sysatra.feature.albums

data class AlbumImportScanResult(
    val candidates: List<AlbumImportCandidate>,
    val alreadyInAlbumCount: Int,
    val scannedCount: Int,
)
