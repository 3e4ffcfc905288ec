/*
 * Builds an album compose payload by choosing an entry kind and copying the pool policy's plan
 * fields. It returns null whenever the plan is null.
 */
package com.sysatra.feature.mosaic.domain

internal object MosaicAlbumComposePolicy {
    data class Payload(
        val representativeAssetIds: List<String>,
        val libraryScopeAssetIds: List<String>?,
        val pendingExpandConfirm: MosaicExpandConfirmKind?,
        val allowsElevatedReuse: Boolean,
    ) {
        /**
         * A non-null scope list, even an empty one, marks the pool as closed.
         */
        val isClosedPool: Boolean get() = libraryScopeAssetIds != null
    }

    fun make(
        albumLocalIds: Set<String>,
        selectedLocalIds: List<String> = emptyList(),
    ): Payload? {
        // An empty selection means the whole album was chosen from the menu. Otherwise the
        // selected ids are sent along with the album ids.
        val entryKind =
            if (selectedLocalIds.isEmpty()) {
                MosaicComposeEntryKind.AlbumMenu(albumLocalIds)
            } else {
                MosaicComposeEntryKind.AlbumSelection(
                    selectedIds = selectedLocalIds,
                    albumLocalIds = albumLocalIds,
                )
            }
        val plan = MosaicComposePoolPolicy.plan(entryKind) ?: return null
        return Payload(
            representativeAssetIds = plan.representativeAssetIds,
            libraryScopeAssetIds = plan.libraryScopeAssetIds,
            pendingExpandConfirm = plan.pendingExpandConfirm,
            allowsElevatedReuse = plan.allowsElevatedReuse,
        )
    }
}
