/*
 * Holds the multi-select state of the album detail screen in a controller that never changes.
 * Every change builds a new controller around a copied state and leaves the old one as it was, so
 * callers must keep the returned instance. Selected photos are a set of fingerprint ids, so
 * selecting the same id twice has no effect.
 */
package com.sysatra.feature.albums

/** 详情页多选状态控制器（纯 Kotlin，无 Android 依赖）；每次变更返回新实例。 */
internal class AlbumDetailSelectionController(
    initial: AlbumDetailSelectionState = AlbumDetailSelectionState(),
) {

    /**
     * Never reassigned; state() always returns the state this instance was built with.
     */
    private val current: AlbumDetailSelectionState = initial

    fun state(): AlbumDetailSelectionState = current

    fun enter(): AlbumDetailSelectionController =
        withState(isActive = true)

    /**
     * Exit clears the selection, so entering again starts empty. enter() keeps whatever was
     * already selected.
     */
    fun exit(): AlbumDetailSelectionController =
        withState(
            isActive = false,
            selectedFingerprintIds = emptySet(),
        )

    /**
     * Unlike set, this does not reject blank ids.
     */
    fun toggle(fingerprintId: String): AlbumDetailSelectionController {
        val next = current.selectedFingerprintIds.toMutableSet()
        if (fingerprintId in next) {
            next.remove(fingerprintId)
        } else {
            next.add(fingerprintId)
        }
        return withState(selectedFingerprintIds = next)
    }

    fun set(fingerprintId: String, selected: Boolean): AlbumDetailSelectionController {
        if (fingerprintId.isBlank()) return this
        val next = current.selectedFingerprintIds.toMutableSet()
        if (selected) next.add(fingerprintId) else next.remove(fingerprintId)
        return withState(selectedFingerprintIds = next)
    }

    /**
     * Replaces the whole selection instead of adding to it, and leaves isActive unchanged.
     */
    fun selectAll(fingerprintIds: List<String>): AlbumDetailSelectionController =
        withState(selectedFingerprintIds = fingerprintIds.toSet())

    fun clearSelection(): AlbumDetailSelectionController =
        withState(selectedFingerprintIds = emptySet())

    /** 从选区中移除指定照片。 */
    fun removeFingerprints(fingerprintIds: Set<String>): AlbumDetailSelectionController {
        // An empty input returns this same instance instead of a new controller.
        if (fingerprintIds.isEmpty()) return this
        return withState(
            selectedFingerprintIds = current.selectedFingerprintIds - fingerprintIds,
        )
    }

    fun selectedCount(): Int = current.selectedFingerprintIds.size

    fun isSelected(fingerprintId: String): Boolean =
        fingerprintId in current.selectedFingerprintIds

    /**
     * Each parameter defaults to the current value, so callers pass only what changes. copy keeps
     * any other fields of the state.
     */
    private fun withState(
        isActive: Boolean = current.isActive,
        selectedFingerprintIds: Set<String> = current.selectedFingerprintIds,
    ): AlbumDetailSelectionController =
        AlbumDetailSelectionController(
            current.copy(
                isActive = isActive,
                selectedFingerprintIds = selectedFingerprintIds,
            ),
        )
}
