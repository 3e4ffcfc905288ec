/*
 * Decides which multi-select actions the album detail screen offers and which selected photos they
 * apply to. Each function filters the photo list by the set of selected fingerprint ids, then
 * combines per-photo checks with album role checks from AlbumRoleResolver and
 * AlbumDetailMenuPolicy. Removal goes from the per-photo check, to the list of removable ids, to
 * whether the batch action is enabled. Original requests pair a visibility gate for the entry with
 * a selection that picks eligible photos and a scope. Nothing is stored between calls: the
 * selection and the current user id come in as arguments each time.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumRoleResolver
import com.sysatra.core.model.hasGrantBasedSharedAccess
import com.sysatra.core.model.participatesInSharedCollaboration

/**
 * 相册详情多选动作的判定逻辑。
 */
object AlbumDetailSelectionActionLogic {

    /**
     * Stored lowercase because callers compare them against visibility after calling lowercase().
     */
    private const val VISIBILITY_FAMILY = "family"
    private const val VISIBILITY_FRIENDS = "friends"

    /**
     * resolveOriginalRequestSelection sets only SINGLE or BATCH.
     */
    object OriginalRequestScope {
        const val SINGLE = "single"
        const val BATCH = "batch"
        const val ALBUM = "album"
    }

    data class OriginalRequestSelection(
        val photoIds: List<String>,
        val scope: String,
    )

    /**
     * skippedRemoteCount counts selected photos that have no local mediaId, so the caller can
     * report how many were left out.
     */
    data class PrintQueueSelection(
        val mediaIds: List<Long>,
        val skippedRemoteCount: Int,
    )

    /** 本地原图入列打印队列：仅 mediaId != null；远程占位跳过并计数。 */
    fun resolvePrintQueueSelection(
        photos: List<AlbumDetailPhotoItem>,
        selectedFingerprintIds: Set<String>,
    ): PrintQueueSelection {
        val selected = photos.filter { it.fingerprintId in selectedFingerprintIds }
        /**
         * Duplicate media ids are collapsed, but every selected photo without a mediaId adds to
         * the skip count. For example, three selected photos where two share mediaId 5 and one has
         * none give mediaIds [5] and a skippedRemoteCount of 1.
         */
        val mediaIds = selected
            .mapNotNull { it.mediaId }
            .distinct()
        val skipped = selected.count { it.mediaId == null }
        return PrintQueueSelection(mediaIds = mediaIds, skippedRemoteCount = skipped)
    }

    fun showsBatchRemoveInSelection(album: AlbumDto?, canContribute: Boolean): Boolean =
        AlbumRoleResolver.canModerateAlbum(album) || canContribute

    /** @see showsBatchRemoveInSelection */
    fun canRemovePhotos(album: AlbumDto?, canContribute: Boolean): Boolean =
        showsBatchRemoveInSelection(album, canContribute)

    /**
     * Whether the user uploaded the photo comes from isUploadedByCurrentUser, so a null or blank
     * user id always counts as not the uploader.
     */
    fun canRemovePhoto(
        album: AlbumDto?,
        canContribute: Boolean,
        photo: AlbumDetailPhotoItem,
        currentUserId: String?,
    ): Boolean =
        AlbumRoleResolver.canRemovePhoto(
            album,
            canContribute,
            isUploadedByCurrentUser(photo, currentUserId),
        )

    fun removableFingerprintIds(
        photos: List<AlbumDetailPhotoItem>,
        album: AlbumDto?,
        canContribute: Boolean,
        currentUserId: String?,
        selectedFingerprintIds: Collection<String>,
    ): List<String> {
        // The result keeps the order of photos, not the order of the selection. Selected ids that
        // are not in photos are dropped.
        val selected = selectedFingerprintIds.toSet()
        return photos
            .filter { it.fingerprintId in selected }
            .filter { canRemovePhoto(album, canContribute, it, currentUserId) }
            .map { it.fingerprintId }
    }

    fun isBatchRemoveEnabled(
        album: AlbumDto?,
        canContribute: Boolean,
        selectedCount: Int,
        removableCount: Int,
    ): Boolean {
        if (!showsBatchRemoveInSelection(album, canContribute)) return false
        if (selectedCount <= 0) return false
        // The action is enabled only when every selected photo is removable. With 3 selected and 2
        // removable it is disabled, instead of removing a subset. removableCount is expected to be
        // the size of removableFingerprintIds.
        return removableCount == selectedCount
    }

    /**
     * isOwnedByMe is nullable, and null counts as not owned. Albums of type "rolling" never allow
     * setting a cover.
     */
    fun canSetCover(album: AlbumDto?): Boolean =
        album?.isOwnedByMe == true && album.type != "rolling"

    /**
     * With the default empty set, only a non-null mediaId counts as a local original.
     */
    fun hasLocalOriginal(
        photo: AlbumDetailPhotoItem,
        savedFingerprintIds: Set<String> = emptySet(),
    ): Boolean = photo.mediaId != null || photo.fingerprintId in savedFingerprintIds

    /**
     * The uploader is matched by contributorId here. resolveOriginalRequestSelection matches by
     * originalRequestTargetUserId and also requires a non-empty target, so the two counts can
     * differ.
     */
    fun requestableOriginalCount(
        photos: List<AlbumDetailPhotoItem>,
        selectedFingerprintIds: Set<String>,
        currentUserId: String?,
        savedFingerprintIds: Set<String> = emptySet(),
    ): Int =
        photos
            .filter { it.fingerprintId in selectedFingerprintIds }
            .count { photo ->
                AlbumDetailMenuPolicy.isBatchOriginalRequestCandidate(
                    uploadedByCurrentUser = isUploadedByCurrentUser(photo, currentUserId),
                    hasLocalOriginal = hasLocalOriginal(photo, savedFingerprintIds),
                )
            }

    /**
     * 原图请求 UI 显隐门禁：好友/家人可见的相册始终显示，否则取决于 hasGroupAudience。
     * 符合条件照片范围由 resolveOriginalRequestSelection 再细分。
     */
    fun showsRequestOriginalEntry(visibility: String, hasGroupAudience: Boolean): Boolean {
        // Lowercasing first makes "Friends" or "FAMILY" pass the gate too.
        val normalized = visibility.lowercase()
        if (normalized == VISIBILITY_FRIENDS || normalized == VISIBILITY_FAMILY) return true
        return hasGroupAudience
    }

    /**
     * drain 调用门禁，与原图请求入口显隐条件一致。
     */
    fun shouldDrainOriginalDownloads(visibility: String, hasGroupAudience: Boolean): Boolean =
        showsRequestOriginalEntry(visibility, hasGroupAudience)

    fun resolveOriginalRequestSelection(
        photos: List<AlbumDetailPhotoItem>,
        selectedFingerprintIds: Set<String>,
        currentUserId: String?,
    ): OriginalRequestSelection {
        val selected = photos.filter { it.fingerprintId in selectedFingerprintIds }
        val viewerId = currentUserId?.trim().orEmpty()
        val eligible = selected.filter { photo ->
            val targetId = photo.originalRequestTargetUserId()
            // An empty target is treated as the viewer's own photo for the policy check. The
            // trailing isNotEmpty check then excludes it anyway.
            val isOwnPhoto = targetId.isEmpty() || targetId == viewerId
            AlbumDetailMenuPolicy.isBatchOriginalRequestCandidate(
                uploadedByCurrentUser = isOwnPhoto,
                hasLocalOriginal = hasLocalOriginal(photo),
            ) && targetId.isNotEmpty()
        }
        // Zero or one eligible photo gives SINGLE, so an empty selection still reports SINGLE. Two
        // eligible photos with the same target give BATCH, because the size check alone is enough.
        return OriginalRequestSelection(
            photoIds = eligible.map { it.fingerprintId },
            scope = if (
                eligible.map { it.originalRequestTargetUserId() }.distinct().size > 1 ||
                eligible.size > 1
            ) {
                OriginalRequestScope.BATCH
            } else {
                OriginalRequestScope.SINGLE
            },
        )
    }

    fun isUploadedByCurrentUser(photo: AlbumDetailPhotoItem, currentUserId: String?): Boolean {
        val viewerId = currentUserId?.trim().orEmpty()
        if (viewerId.isEmpty()) return false
        // Both ids are trimmed, so " u1 " matches "u1". A blank viewer never matches, even a blank
        // contributorId.
        return photo.contributorId.trim() == viewerId
    }

    fun canAddPhotoToOtherAlbum(
        album: AlbumDto?,
        photo: AlbumDetailPhotoItem,
        currentUserId: String?,
    ): Boolean {
        // A null album or a null visibility becomes an empty string, which allows adding. Only
        // friends-visible albums limit this to the user's own uploads.
        val visibility = album?.visibility?.lowercase().orEmpty()
        if (visibility != "friends") return true
        return isUploadedByCurrentUser(photo, currentUserId)
    }

    fun usesContributeRemoveRoute(album: AlbumDto?, canContribute: Boolean): Boolean {
        if (album == null || !album.participatesInSharedCollaboration()) return false
        // A moderator without grant-based access uses the normal removal route even if
        // canContribute is true.
        if (AlbumRoleResolver.canModerateAlbum(album) && !album.hasGrantBasedSharedAccess()) return false
        return canContribute || album.hasGrantBasedSharedAccess()
    }

    fun usesContributeRemoveRoute(
        visibility: String,
        isOwnedByMe: Boolean?,
        canContribute: Boolean,
    ): Boolean {
        // Only visibility, isOwnedByMe and canContribute vary; every other field is fixed. This
        // lets callers that lack a full album apply the same rules as the album-based overload.
        val album = AlbumDto(
            id = "",
            title = "",
            type = "user",
            visibility = visibility,
            printStatus = "none",
            photoCount = 0,
            printedCount = 0,
            unprintedCount = 0,
            isOwnedByMe = isOwnedByMe,
            canContribute = canContribute,
            createdAt = "",
            updatedAt = "",
        )
        return usesContributeRemoveRoute(album, canContribute)
    }
}
