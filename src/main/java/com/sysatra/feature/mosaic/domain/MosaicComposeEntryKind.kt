/*
 * Carries the three kinds of compose input that MosaicComposePoolPolicy.plan accepts: the
 * selection kinds hold ordered asset ids, and the album kinds hold the album's ids as a set.
 */
package com.sysatra.feature.mosaic.domain

/**
 * Direct compose input. `selectedIds` are in selection order.
 */
internal sealed class MosaicComposeEntryKind {
    data class TimelineSelection(
        val selectedIds: List<String>
    ) : MosaicComposeEntryKind()

    data class AlbumSelection(
        val selectedIds: List<String>,
        val albumLocalIds: Set<String>
    ) : MosaicComposeEntryKind()

    data class AlbumMenu(
        val albumLocalIds: Set<String>
    ) : MosaicComposeEntryKind()
}
