/*
 * Counts from one export run, plus the target folder's name.
 */
package com.sysatra.feature.albums

data class AlbumExportSummary(
    val added: Int,
    val alreadyExists: Int,
    val needsOriginal: Int,
    val failed: Int,
    val targetFolderName: String,
)
