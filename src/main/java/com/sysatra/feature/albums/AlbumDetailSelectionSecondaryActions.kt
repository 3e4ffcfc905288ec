/*
 * Builds the ordered list of secondary actions for album-detail selection mode from visibility
 * flags and counts. Each show flag decides whether its spec is added. The order is fixed: mosaic,
 * remove, print, set cover, request original. The enabled state is derived separately, mostly from
 * whether anything is selected.
 */
package com.sysatra.feature.albums

internal object AlbumDetailSelectionSecondaryActions {
    fun resolve(
        selectedCount: Int,
        showsMosaic: Boolean,
        showsRemoveAction: Boolean,
        canRemovePhotos: Boolean,
        showsPrint: Boolean,
        showsSetCover: Boolean,
        showsRequestOriginal: Boolean,
        requestableOriginalCount: Int
    ): List<AlbumDetailSelectionSecondarySpec> = buildList {
        if (showsMosaic) {
            add(
                AlbumDetailSelectionSecondarySpec(
                    kind = AlbumDetailSelectionSecondaryKind.MOSAIC,
                    labelRes = AlbumDetailSelectionCopy.actionMosaicRes(),
                    enabled = selectedCount > 0
                )
            )
        }
        // Remove needs both a non-empty selection and canRemovePhotos. showsRemoveAction alone
        // only makes it visible, possibly disabled.
        if (showsRemoveAction) {
            add(
                AlbumDetailSelectionSecondarySpec(
                    kind = AlbumDetailSelectionSecondaryKind.REMOVE,
                    labelRes = AlbumDetailSelectionCopy.actionRemoveRes(),
                    enabled = selectedCount > 0 && canRemovePhotos
                )
            )
        }
        if (showsPrint) {
            add(
                AlbumDetailSelectionSecondarySpec(
                    kind = AlbumDetailSelectionSecondaryKind.PRINT,
                    labelRes = AlbumDetailSelectionCopy.actionPrintRes(),
                    enabled = selectedCount > 0
                )
            )
        }
        // Set cover is enabled even when selectedCount is 0, unlike every other action in this
        // list.
        if (showsSetCover) {
            add(
                AlbumDetailSelectionSecondarySpec(
                    kind = AlbumDetailSelectionSecondaryKind.SET_COVER,
                    labelRes = AlbumDetailSelectionCopy.actionSetCoverRes(),
                    enabled = true
                )
            )
        }
        // The label is formatted with requestableOriginalCount, not selectedCount. With 5 selected
        // and 3 requestable, the label shows 3, while enabled depends only on the 5.
        if (showsRequestOriginal) {
            add(
                AlbumDetailSelectionSecondarySpec(
                    kind = AlbumDetailSelectionSecondaryKind.REQUEST_ORIGINAL,
                    labelRes = AlbumDetailSelectionCopy.requestOriginalBatchLabelRes(),
                    formatArgs = listOf(requestableOriginalCount),
                    enabled = selectedCount > 0
                )
            )
        }
    }
}
