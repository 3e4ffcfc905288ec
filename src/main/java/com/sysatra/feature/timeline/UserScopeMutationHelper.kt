/*
 * Turns a user action on chosen photos into optimistically patched copies. patchPhoto holds the
 * one mapping from Action to changed fields, and both list helpers go through it, so the page and
 * the write path get the same result. patchesFor returns only the changed photos, in the order of
 * the given ids. patchedPhotoList returns the whole list with the matching photos replaced.
 */
package com.sysatra.feature.timeline

/**
 * 户级乐观合并纯逻辑：按操作产出照片的乐观写集，供页面与写入共用同一份 `when`。
 */
object UserScopeMutationHelper {

    sealed class Action {
        data object MoveToFolded : Action()
        data object MoveToPhotos : Action()
        data class Reclassify(val chip: TimelineLibraryChip) : Action()
        data class Favorite(val isFavorite: Boolean) : Action()
        data class Hide(val hiddenAtMillis: Long) : Action()
        data object Unhide : Action()
    }

    /**
     * Folding and keeping always set shouldFold and userMarkedAsPhoto opposite to each other and record
     * the matching user override. A reclassify that the correction rejects returns the photo
     * unchanged.
     */
    fun patchPhoto(photo: TimelinePhoto, action: Action): TimelinePhoto =
        when (action) {
            Action.MoveToFolded ->
                photo.copy(
                    shouldFold = true,
                    userMarkedAsPhoto = false,
                    userOverrideRaw = UserFoldOverride.Fold.raw,
                )
            Action.MoveToPhotos ->
                photo.copy(
                    shouldFold = false,
                    userMarkedAsPhoto = true,
                    userOverrideRaw = UserFoldOverride.Keep.raw,
                )
            is Action.Reclassify ->
                PhotoContentKindCorrection.applyToPhoto(photo, action.chip) ?: photo
            is Action.Favorite -> photo.copy(isFavorite = action.isFavorite)
            is Action.Hide -> photo.copy(userHiddenAtMillis = action.hiddenAtMillis)
            Action.Unhide -> photo.copy(userHiddenAtMillis = null)
        }

    /**
     * An id with no matching photo is dropped, and an id given twice yields its patched photo
     * twice. Each id is looked up by a linear scan of photos.
     */
    fun patchesFor(
        photos: List<TimelinePhoto>,
        photoIds: List<Long>,
        action: Action,
    ): List<TimelinePhoto> =
        photoIds.mapNotNull { photoId ->
            photos.firstOrNull { it.id == photoId }?.let { patchPhoto(it, action) }
        }

    /**
     * The output keeps the order and size of photos. Photos whose id is not in photoIds pass
     * through as the same instances.
     */
    fun patchedPhotoList(
        photos: List<TimelinePhoto>,
        photoIds: Set<Long>,
        action: Action,
    ): List<TimelinePhoto> =
        photos.map { photo ->
            if (photoIds.contains(photo.id)) patchPhoto(photo, action) else photo
        }
}
