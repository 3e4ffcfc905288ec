/*
 * Bundles the photos, start id, first-screen ids and an optional toast with callbacks, two of
 * which take a media id.
 */
package com.sysatra.feature.socialpublish.memoir.ui

data class MemoirLibraryViewerContent(
    val photos: List<MemoirLibraryViewerPhoto>,
    val startMediaId: Long,
    val firstScreenMediaIds: Set<Long>,
    val toast: String?,
    val onSetAsFirstScreen: (Long) -> Unit,
    val onMoveToCandidates: (Long) -> Unit,
    val onToastConsumed: () -> Unit,
    val onDismiss: () -> Unit,
)
