/*
 * Decides from plain flags how an album's empty state is shown; the focused-empty check builds on
 * the header rule and adds banner, new-photos and filter checks.
 */
package com.sysatra.feature.albums

internal object AlbumDetailEmptyStatePolicy {
    /**
     * True only for a non-shared album with zero photos that shows an add-photos entry.
     */
    fun hidesHeaderForEmptyAlbum(
        isSharedAlbum: Boolean,
        showsAddPhotosEntry: Boolean,
        albumPhotoCount: Int,
    ): Boolean =
        !isSharedAlbum &&
            showsAddPhotosEntry &&
            albumPhotoCount == 0

    fun isClientFilterActive(
        sourceFilter: AlbumPhotoSourceFilter,
        onlyPrintable: Boolean,
        personFilterActive: Boolean,
        showNewPhotosOnly: Boolean,
    ): Boolean =
        sourceFilter != AlbumPhotoSourceFilter.All ||
            onlyPrintable ||
            personFilterActive ||
            showNewPhotosOnly

    /**
     * The defaults assume a non-shared, unfiltered album, so a caller that omits them gets true
     * whenever the header would hide and there are no banners and no new-photos mode.
     */
    fun isFocusedEmptyUserAlbum(
        showsAddPhotosEntry: Boolean,
        albumPhotoCount: Int,
        hasPendingLifecycleBanners: Boolean,
        showNewPhotosOnly: Boolean,
        isSharedAlbum: Boolean = false,
        isClientFilterActive: Boolean = false,
    ): Boolean =
        hidesHeaderForEmptyAlbum(
            isSharedAlbum = isSharedAlbum,
            showsAddPhotosEntry = showsAddPhotosEntry,
            albumPhotoCount = albumPhotoCount,
        ) &&
            !hasPendingLifecycleBanners &&
            !showNewPhotosOnly &&
            !isClientFilterActive
}
