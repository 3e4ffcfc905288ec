/*
 * Closed set of export states: idle, choosing a target, running with counts, done with a summary,
 * or failed.
 */
package com.sysatra.feature.albums

sealed class AlbumExportPhase {
    data object Idle : AlbumExportPhase()
    data object ChooseTarget : AlbumExportPhase()
    data class Running(val done: Int, val total: Int) : AlbumExportPhase()
    data class Done(val summary: AlbumExportSummary) : AlbumExportPhase()
    data class Failed(val error: AlbumsError) : AlbumExportPhase()
}
