/*
 * Decides which album photos count as uploaded by the current user or by others, applies the
 * source and printable filters on the client, and counts photos for each filter chip. A missing or
 * blank current user ID puts a photo in neither group. Mine and Others are not complements: a
 * photo with a blank contributor ID goes into Mine only when it has a media ID and the viewer is
 * owner or contributor, and never into Others.
 */
package com.sysatra.feature.albums

internal object AlbumPhotoSourceFilterLogic {
    /**
     * True only if some photo has a non-blank contributor that differs from a non-blank current
     * user; this value alone decides chip visibility in showsSourceFilterChips.
     */
    fun hasOtherContributors(
        photos: List<AlbumDetailPhotoItem>,
        currentUserId: String?,
    ): Boolean = photos.any { isUploadedByOther(it, currentUserId) }

    fun isUploadedByCurrentUser(
        photo: AlbumDetailPhotoItem,
        currentUserId: String?,
        isAlbumOwnerOrContributor: Boolean,
    ): Boolean {
        val uid = currentUserId?.takeIf { it.isNotBlank() } ?: return false
        val contributor = photo.contributorId.takeIf { it.isNotBlank() }
        return when {
            contributor != null -> contributor == uid
            // 未返回上传者时：管理员/贡献者视作本人上传。
            photo.mediaId != null && isAlbumOwnerOrContributor -> true
            else -> false
        }
    }

    fun isUploadedByOther(
        photo: AlbumDetailPhotoItem,
        currentUserId: String?,
    ): Boolean {
        val uid = currentUserId?.takeIf { it.isNotBlank() } ?: return false
        val contributor = photo.contributorId.takeIf { it.isNotBlank() } ?: return false
        return contributor != uid
    }

    /**
     * The source filter runs first, then the printable filter; when applySourceFilter is false the
     * selected source is ignored and only the printable filter can apply.
     */
    fun applyClientFilters(
        photos: List<AlbumDetailPhotoItem>,
        sourceFilter: AlbumPhotoSourceFilter,
        onlyPrintable: Boolean,
        currentUserId: String?,
        applySourceFilter: Boolean,
        isAlbumOwnerOrContributor: Boolean,
    ): List<AlbumDetailPhotoItem> {
        var result = photos
        if (applySourceFilter) {
            when (sourceFilter) {
                AlbumPhotoSourceFilter.All -> Unit
                AlbumPhotoSourceFilter.Mine ->
                    result = result.filter {
                        isUploadedByCurrentUser(it, currentUserId, isAlbumOwnerOrContributor)
                    }
                AlbumPhotoSourceFilter.Others ->
                    result = result.filter { isUploadedByOther(it, currentUserId) }
            }
        }
        if (onlyPrintable) {
            result = result.filter { AlbumPhotoPrintableFilter.isPrintable(it) }
        }
        return result
    }

    /**
     * Every count is taken from the full input list, so the printable count ignores the chosen
     * source, and mine plus others can be less than all.
     */
    fun chipCounts(
        photos: List<AlbumDetailPhotoItem>,
        currentUserId: String?,
        applySourceFilter: Boolean,
        isAlbumOwnerOrContributor: Boolean,
    ): AlbumSourceFilterChipCounts =
        AlbumSourceFilterChipCounts(
            all = photos.size,
            mine = photos.count { isUploadedByCurrentUser(it, currentUserId, isAlbumOwnerOrContributor) },
            others = photos.count { isUploadedByOther(it, currentUserId) },
            printable = photos.count { AlbumPhotoPrintableFilter.isPrintable(it) },
        )

    fun showsSourceFilterChips(
        // 是否展示筛选条仅看是否存在其他贡献者，visibility 未使用。
        @Suppress("UNUSED_PARAMETER") visibility: String,
        hasOtherContributors: Boolean,
    ): Boolean = hasOtherContributors
}
