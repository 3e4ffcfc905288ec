/*
 * Decides, without side effects, how the single-photo album membership screen behaves: which album
 * row is expanded, which section title is shown, and whether the user may moderate, contribute to
 * or remove the photo from each album. Flags passed in by a host album override the album's own
 * flags only when the host album's id matches that album. Ownership comes from comparing a
 * non-blank uploader id with the current user. When no uploader is known, moderators and
 * contributors count as owners only for a visible local member.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.model.AlbumRoleResolver
import com.sysatra.core.model.canModerateAlbum
import com.sysatra.core.model.effectiveCanContribute
import com.sysatra.core.model.hasGrantBasedSharedAccess

/** Pure helpers for single-photo album membership manage (expand / confirm / moderate flags). */
object SinglePhotoAlbumMembershipManagePolicy {

    /**
     * Tapping the album that is already expanded collapses it, and tapping any other album expands
     * that one instead. For example, with current "a", tapping "a" gives null and tapping "b"
     * gives "b".
     */
    fun expandedAlbumIdAfterRemoveTap(current: String?, tappedAlbumId: String): String? =
        if (current == tappedAlbumId) null else tappedAlbumId

    enum class OtherAlbumsSectionTitle {
        All,
        Other,
    }

    fun otherAlbumsSectionTitle(hasSuggestedSection: Boolean): OtherAlbumsSectionTitle =
        if (hasSuggestedSection) OtherAlbumsSectionTitle.All else OtherAlbumsSectionTitle.Other

    fun canRemoveMembership(
        canModerate: Boolean,
        canContribute: Boolean,
        uploadedByCurrentUser: Boolean,
    ): Boolean = AlbumRoleResolver.canRemovePhoto(
        isAlbumModerator = canModerate,
        canContribute = canContribute,
        uploadedByCurrentUser = uploadedByCurrentUser,
    )

    /**
     * When [uploadedBy] is null or empty, returns [treatEmptyAsCurrentUser].
     * Otherwise never assumes ownership without a non-blank [currentUserId].
     */
    fun isUploadedByCurrentUser(
        uploadedBy: String?,
        currentUserId: String?,
        treatEmptyAsCurrentUser: Boolean,
    ): Boolean {
        // Null and empty uploaders both become empty and take the treatEmptyAsCurrentUser branch.
        // A blank but non-empty value such as " " is still compared as an owner id.
        val owner = uploadedBy.orEmpty()
        if (owner.isEmpty()) return treatEmptyAsCurrentUser
        // A null or blank current user id returns false, so an unknown user never owns a named
        // upload.
        val me = currentUserId?.takeIf { it.isNotBlank() } ?: return false
        return owner == me
    }

    fun canModerate(album: AlbumDto): Boolean = album.canModerateAlbum()

    fun canModerate(
        album: AlbumDto,
        hostAlbumId: String?,
        hostCanModerate: Boolean?,
    ): Boolean = when {
        // The host's flag wins only when the host album is this album and the host supplied a
        // value. A null host flag falls back to the album's own moderation rule.
        hostAlbumId != null && hostAlbumId == album.id && hostCanModerate != null -> hostCanModerate
        else -> canModerate(album)
    }

    fun canContribute(
        album: AlbumDto,
        hostAlbumId: String?,
        hostCanContribute: Boolean?,
    ): Boolean = when {
        // Uses the same host-override rule as canModerate. A null host flag falls back to the
        // album's effective contribute permission.
        hostAlbumId != null && hostAlbumId == album.id && hostCanContribute != null -> hostCanContribute
        else -> album.effectiveCanContribute()
    }

    /**
     * Either check on its own is enough to treat the album as shared.
     */
    fun isSharedAlbum(album: AlbumDto): Boolean =
        AlbumPoliciesDefaults.Visibility.isSharedWithOthers(album.visibility) ||
            album.hasGrantBasedSharedAccess()

    fun isUploadedByCurrentUserForMembershipManage(
        canModerate: Boolean,
        canContribute: Boolean,
        isSharedAlbum: Boolean,
        currentUserId: String?,
        albumPhotoUploadedBy: String?,
        membershipUploadedBy: String?,
        isVisibleLocalMember: Boolean,
    ): Boolean {
        val treatEmptyAsMe = treatEmptyUploadedByAsCurrentUser(canModerate, isSharedAlbum)
        // The album-photo uploader takes precedence over the membership uploader, and blank values
        // are skipped. For example, (" ", "u1") gives "u1", and (null, " ") gives null.
        val uploadedBy = listOf(albumPhotoUploadedBy, membershipUploadedBy)
            .firstNotNullOfOrNull { it?.takeIf { v -> v.isNotBlank() } }
        return when {
            uploadedBy != null -> isUploadedByCurrentUser(uploadedBy, currentUserId, treatEmptyAsMe)
            // With no known uploader, a moderator or contributor counts as the owner only when the
            // photo is a visible local member. Anyone else does not.
            canModerate || canContribute -> isVisibleLocalMember
            else -> false
        }
    }

    /**
     * Prefers [hostUploadedBy] when [targetAlbumId] is the host album; otherwise falls back to
     * [membershipQueryUploadedBy].
     */
    fun resolvedAlbumPhotoUploadedBy(
        targetAlbumId: String,
        hostAlbumId: String?,
        hostUploadedBy: String?,
        membershipQueryUploadedBy: String?,
    ): String? = when {
        // The host uploader is used only for the host album and only when it is non-blank. A blank
        // query result becomes null.
        hostAlbumId == targetAlbumId && !hostUploadedBy.isNullOrBlank() -> hostUploadedBy
        else -> membershipQueryUploadedBy?.takeIf { it.isNotBlank() }
    }

    /**
     * A moderator always counts a missing uploader as themselves. Anyone else does so only in an
     * album that is not shared.
     */
    fun treatEmptyUploadedByAsCurrentUser(
        canModerate: Boolean,
        isSharedAlbum: Boolean,
    ): Boolean = canModerate || !isSharedAlbum

    fun removeConfirmBodyAlbumTitle(albumTitle: String): String = albumTitle

    fun shouldClearPendingAddOnRemoveExpand(hasPendingAdd: Boolean): Boolean = hasPendingAdd
}
