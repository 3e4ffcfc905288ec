/*
 * Holds one secondary action's kind, label resource, label format arguments and enabled state.
 */
package com.sysatra.feature.albums

internal data class AlbumDetailSelectionSecondarySpec(
    val kind: AlbumDetailSelectionSecondaryKind,
    val labelRes: Int,
    val formatArgs: List<Any> = emptyList(),
    val enabled: Boolean
)
