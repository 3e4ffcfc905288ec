/*
 * Decides how closing the add-photos screen is handled and which items count as saved.
 */
package com.sysatra.feature.albums

internal object AlbumAddPhotosSaveContinue {
    enum class CloseAction {
        DismissNow,
        ConfirmUnsaved,
        BlockedWhileSaving
    }

    fun closeAction(
        selectedCount: Int,
        isSaving: Boolean
    ): CloseAction = when {
        // Saving takes priority over the selection: saving with 3 selected still gives
        // BlockedWhileSaving.
        isSaving -> CloseAction.BlockedWhileSaving
        selectedCount > 0 -> CloseAction.ConfirmUnsaved
        else -> CloseAction.DismissNow
    }

    fun leavingIds(
        items: List<AlbumAddPhotoItem>,
        savedLocalIds: Set<String>
    ): Set<String> {
        if (savedLocalIds.isEmpty()) return emptySet()
        // Collects the non-blank fingerprints of saved items. Any item sharing one of them counts
        // as leaving even if its own local id was not saved.
        val savedFingerprintIds = items
            .filter { it.localAssetId in savedLocalIds }
            .mapNotNull { it.fingerprintId?.takeIf(String::isNotBlank) }
            .toSet()
        return items
            .mapNotNullTo(mutableSetOf()) { item ->
                val fingerprintId = item.fingerprintId
                item.localAssetId.takeIf {
                    it in savedLocalIds || (!fingerprintId.isNullOrBlank() && fingerprintId in savedFingerprintIds)
                }
            }
    }
}
