/*
 * Decides which album-detail overflow, bar, inline and selection entries are visible, each as a
 * pure function of its arguments with no shared state. Several features are split between an
 * inline form for owners and contributors and a menu form for other viewers. Original-request
 * entries share the supportsOriginalRequestFlow gate, and auto-collect entries share
 * isAutoCollectAlbum.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.model.canLeaveSharedAlbum
import com.sysatra.core.model.canManageSharing
import com.sysatra.core.model.coverIsManualFlag

/** Pure visibility rules for album detail overflow / bar entries. */
internal object AlbumDetailMenuPolicy {

    /**
     * Only rolling albums offer add-to-home, and showsSortMenu is its exact complement, so a
     * rolling album never gets the sort menu.
     */
    fun showsAddToHome(isRollingAlbum: Boolean): Boolean = isRollingAlbum

    fun showsEventAutoCollectSettings(
        album: AlbumDto?,
        hasPersonShareRule: Boolean = false,
        hasLocalAutoCollectSettings: Boolean = false,
    ): Boolean = isAutoCollectAlbum(album, hasPersonShareRule, hasLocalAutoCollectSettings)

    fun showsAlbumSettings(album: AlbumDto?): Boolean = album != null && album.canManageSharing()

    /**
     * Shown to viewers who cannot manage sharing on an album shared with others, so for a shared
     * album exactly one of this and showsAlbumSettings is true, while a null album shows neither.
     */
    fun showsAlbumInfo(album: AlbumDto?): Boolean {
        if (album == null) return false
        return !album.canManageSharing() && AlbumPoliciesDefaults.Visibility.isSharedWithOthers(album.visibility)
    }

    fun showsCollabLongform(album: AlbumDto?): Boolean = false

    fun showsSmartPicksInMenu(
        album: AlbumDto?,
        canContribute: Boolean,
        hasPersonShareRule: Boolean = false,
        hasLocalAutoCollectSettings: Boolean = false,
    ): Boolean {
        // Smart picks appear here or inline, never both: for a non-null, non-auto-collect album,
        // owners and contributors get the inline entry and everyone else the menu entry, while
        // auto-collect albums get neither.
        album ?: return false
        if (isAutoCollectAlbum(album, hasPersonShareRule, hasLocalAutoCollectSettings)) return false
        // isOwnedByMe may be null, and only an explicit true counts as ownership, so unknown
        // ownership falls to the menu entry.
        val isOwner = album.isOwnedByMe == true
        return !isOwner && !canContribute
    }

    fun showsSmartPicksInline(
        album: AlbumDto?,
        canContribute: Boolean,
        hasPersonShareRule: Boolean = false,
        hasLocalAutoCollectSettings: Boolean = false,
    ): Boolean {
        album ?: return false
        if (isAutoCollectAlbum(album, hasPersonShareRule, hasLocalAutoCollectSettings)) return false
        val isOwner = album.isOwnedByMe == true
        return isOwner || canContribute
    }

    fun showsAddPhotosInMenu(showsAddPhotosEntry: Boolean): Boolean =
        false

    fun showsMosaicEntry(album: AlbumDto?): Boolean = album != null

    fun showsCoverControls(album: AlbumDto?): Boolean = album?.isOwnedByMe == true

    /**
     * The album != null check is implied by showsCoverControls but lets the compiler smart-cast
     * album so coverIsManualFlag can be called; restore appears only for owners whose cover was
     * set manually.
     */
    fun showsCoverRestore(album: AlbumDto?): Boolean =
        showsCoverControls(album) && album != null && album.coverIsManualFlag()

    fun showsMosaicInSelection(album: AlbumDto?, selectedCount: Int): Boolean =
        showsMosaicEntry(album) && selectedCount > 0

    fun showsSetCoverInSelection(canSetCover: Boolean, selectedCount: Int): Boolean =
        canSetCover && selectedCount == 1

    /** Hide/delete only for private albums that can be deleted on this device. */
    fun canHidePhotosAndDeleteAlbum(
        album: AlbumDto?,
        storedRollingAlbumId: String = "",
    ): Boolean {
        album ?: return false
        // The visibility match ignores case, so "Private" passes while "friends" stops here before
        // the device check.
        if (album.visibility.lowercase() != "private") return false
        return RollingAlbum.canDeleteOnDevice(album, storedRollingAlbumId)
    }

    fun showsLeaveAlbum(album: AlbumDto?): Boolean =
        album != null && album.canLeaveSharedAlbum()

    fun showsSharingSettings(album: AlbumDto?): Boolean = album != null && album.canManageSharing()

    /** Photos whose originals may need a download request (remote-only photos). */
    fun isBatchOriginalRequestCandidate(
        uploadedByCurrentUser: Boolean,
        hasLocalOriginal: Boolean,
    ): Boolean = !uploadedByCurrentUser && !hasLocalOriginal

    fun showsSortMenu(isRollingAlbum: Boolean): Boolean = !isRollingAlbum

    /** Inbox entry when there are pending requests or the user contributed photos. */
    fun showsOriginalInbox(
        visibility: String,
        hasGroupAudience: Boolean,
        pendingCount: Int,
        myContributedPhotoCount: Int,
    ): Boolean {
        if (!supportsOriginalRequestFlow(visibility, hasGroupAudience)) return false
        return pendingCount > 0 || myContributedPhotoCount > 0
    }

    fun showsOriginalRequest(
        visibility: String,
        hasGroupAudience: Boolean,
        hasOthersPhotos: Boolean,
    ): Boolean = supportsOriginalRequestFlow(visibility, hasGroupAudience) && hasOthersPhotos

    fun showsBatchOriginalRequest(
        visibility: String,
        hasGroupAudience: Boolean,
        requestableCount: Int,
    ): Boolean = supportsOriginalRequestFlow(visibility, hasGroupAudience) && requestableCount > 0

    /**
     * Friends and family visibilities, in any case, always allow original requests, and any other
     * visibility depends on hasGroupAudience: ("Family", false) is true, ("private", true) is
     * true, ("public", false) is false. The inbox, single and batch request entries all pass
     * through here first.
     */
    fun supportsOriginalRequestFlow(visibility: String, hasGroupAudience: Boolean): Boolean {
        return when (visibility.lowercase()) {
            "friends", "family" -> true
            else -> hasGroupAudience
        }
    }

    fun showsAlbumDescriptionEdit(album: AlbumDto?, hasServerEntity: Boolean): Boolean =
        album != null && album.canManageSharing() && hasServerEntity

    /** Rolling albums without a local rule open the smart-pick rule editor directly. */
    fun opensSmartPicksRuleEditorDirectly(isRollingAlbum: Boolean, albumHasLocalRule: Boolean): Boolean =
        isRollingAlbum && !albumHasLocalRule

    /**
     * Unlike the visibility checks, this comparison is case-sensitive, and a null album or null
     * type yields false.
     */
    fun isEventAlbum(album: AlbumDto?): Boolean = album?.type == "event"

    /** Event albums and albums with a people share rule count as auto-collect albums. */
    fun isAutoCollectAlbum(
        album: AlbumDto?,
        hasPersonShareRule: Boolean = false,
        hasLocalAutoCollectSettings: Boolean = false,
    ): Boolean {
        // An event type alone makes the album auto-collect; otherwise hasPersonShareRule decides.
        if (isEventAlbum(album)) return true
        return hasPersonShareRule
    }

    /** Inline auto-collect row for owners or contributors of auto-collect albums. */
    fun showsEventAutoCollectInlineRow(
        album: AlbumDto?,
        canContribute: Boolean,
        hasPersonShareRule: Boolean = false,
        hasLocalAutoCollectSettings: Boolean = false,
    ): Boolean {
        // Paired with showsEventAutoCollectInMenu: owners or contributors see the inline row and
        // other viewers the menu entry.
        if (!isAutoCollectAlbum(album, hasPersonShareRule, hasLocalAutoCollectSettings)) return false
        return album?.isOwnedByMe == true || canContribute
    }

    fun showsEventAutoCollectInMenu(
        album: AlbumDto?,
        canContribute: Boolean,
        hasPersonShareRule: Boolean = false,
        hasLocalAutoCollectSettings: Boolean = false,
    ): Boolean {
        if (!isAutoCollectAlbum(album, hasPersonShareRule, hasLocalAutoCollectSettings)) return false
        return album?.isOwnedByMe != true && !canContribute
    }

    /** Keeps a known Event album type when the incoming album does not carry it. */
    fun preservingEventAlbumType(incoming: AlbumDto, knownType: String?): AlbumDto {
        // Returns the same instance unless the incoming type is not "event" while knownType is;
        // e.g. incoming type "album" with knownType "event" gives a copy typed "event", with all
        // other fields unchanged.
        if (incoming.type == "event") return incoming
        if (knownType != "event") return incoming
        return incoming.copy(type = "event")
    }
}
