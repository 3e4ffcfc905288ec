/*
 * Visible only within the module; groups viewer photos with a start id, row id and pool.
 */
package com.sysatra.feature.socialpublish.memoir.ui

internal data class MemoirOpenLibraryViewer(
    val photos: List<MemoirLibraryViewerPhoto>,
    val startMediaId: Long,
    val rowId: String,
    val pool: List<String>,
)
