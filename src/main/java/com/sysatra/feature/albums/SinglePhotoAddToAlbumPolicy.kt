/*
 * Pure rules for the single-photo add-to-album sheet. The caller passes in the current
 * SinglePhotoAddState, and its one active album id decides which rows are locked. The same id
 * splits the albums into an addable list and a membership block. Header and footer checks combine
 * the emptiness of those two lists, and no state is held here.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

/** Single-photo «Добавить в альбом» flow — pure rules for row state and row lock. */
object SinglePhotoAddToAlbumPolicy {
    const val UNDO_WINDOW_MS = 1500L
    const val SUCCESS_HOLD_MS = 400L

    /**
     * Every non-Idle state carries an album id, so one row is active whenever a flow is underway.
     */
    fun activeRowId(state: SinglePhotoAddState): String? =
        when (state) {
            SinglePhotoAddState.Idle -> null
            is SinglePhotoAddState.PendingUndo -> state.albumId
            is SinglePhotoAddState.Committing -> state.albumId
            is SinglePhotoAddState.JustSucceeded -> state.albumId
        }

    /**
     * A new pending add can begin only from Idle, which keeps at most one album in flight.
     */
    fun canStartPending(state: SinglePhotoAddState): Boolean = state is SinglePhotoAddState.Idle

    fun isPendingUndo(state: SinglePhotoAddState, albumId: String): Boolean =
        state is SinglePhotoAddState.PendingUndo && state.albumId == albumId

    fun isCommitting(state: SinglePhotoAddState, albumId: String): Boolean =
        state is SinglePhotoAddState.Committing && state.albumId == albumId

    fun isJustSucceeded(state: SinglePhotoAddState, albumId: String): Boolean =
        state is SinglePhotoAddState.JustSucceeded && state.albumId == albumId

    fun addableAlbums(
        albums: List<AlbumDto>,
        alreadyInAlbumIds: Set<String>,
        activeId: String?,
    ): List<AlbumDto> =
        albums.filter { it.id !in alreadyInAlbumIds || it.id == activeId }

    /** Visibility chip is shown only for family and friends albums. */
    fun showsVisibilityChip(visibility: String): Boolean {
        // Lowercasing makes the match case-insensitive, so "Family" also shows the chip.
        val v = visibility.lowercase()
        return v == "family" || v == "friends"
    }

    /**
     * The footer appears only when nothing is left to add but the photo already sits in some
     * album.
     */
    fun showsFullyAddedFooter(addableEmpty: Boolean, membershipNotEmpty: Boolean): Boolean =
        addableEmpty && membershipNotEmpty

    fun showsOtherAlbumsSectionHeader(
        membershipNotEmpty: Boolean,
        addableNotEmpty: Boolean,
    ): Boolean = membershipNotEmpty && addableNotEmpty

    const val SEARCHABLE_ALBUM_COUNT = 8

    /** Блок «уже в этих альбомах» — альбомы с этим фото, кроме активной строки. */
    fun membershipAlbums(
        albums: List<AlbumDto>,
        alreadyInAlbumIds: Set<String>,
        activeId: String?,
    ): List<AlbumDto> =
        albums.filter { it.id in alreadyInAlbumIds && it.id != activeId }

    fun rowDisabled(
        albumId: String,
        state: SinglePhotoAddState,
        removingAlbumId: String? = null,
    ): Boolean {
        // A running removal disables every row, the active one included.
        if (removingAlbumId != null) return true
        val active = activeRowId(state) ?: return false
        // With Idle no row is disabled; with active A, row A stays enabled and row B is disabled.
        return albumId != active
    }
}
