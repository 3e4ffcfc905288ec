/*
 * Extension functions that answer sharing questions from an album's server fields by delegating to
 * AlbumGrantAccess and AlbumPoliciesDefaults. The checks build on each other: tracksSharedUnseen
 * combines participatesInSharedCollaboration with audience and private-grant checks, and
 * showsOwnerContributionConfirmation adds canManageSharing on top.
 */
@file:JvmName("AlbumGrantAccessKt")

package com.sysatra.core.model

/** Grant-shared album you can open (not owned by you). */
fun AlbumDto.hasGrantBasedSharedAccess(): Boolean =
    AlbumGrantAccess.hasGrantBasedSharedAccess(
        isOwnedByMe = isOwnedByMe == true,
        myRole = myRole,
    )

/** Album shared with a custom group, or a private album reached through a non-admin grant. */
fun AlbumDto.hasGroupAudience(): Boolean =
    (audienceSummary?.customGroupCount ?: 0) > 0 ||
        (
            visibility.equals("private", ignoreCase = true) &&
                !AlbumGrantAccess.isServerAdminRole(myRole) &&
                hasGrantBasedSharedAccess()
        )

/**
 * Returns null unless the album is shared with others or grant-shared. A recognised myRole wins.
 * Any other non-null myRole, such as admin, falls back to effectiveCanContribute. Without myRole,
 * an owned album is OWNER.
 */
fun AlbumDto.sharedParticipationRole(): SharedParticipationRole? {
    if (!AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility) && !hasGrantBasedSharedAccess()) {
        return null
    }
    myRole?.let { roleName ->
        AlbumGrantAccess.normalizedAccessRole(roleName)?.let { return it }
        return if (effectiveCanContribute()) {
            SharedParticipationRole.CONTRIBUTOR
        } else {
            SharedParticipationRole.VIEWER
        }
    }
    if (isOwnedByMe == true) {
        return SharedParticipationRole.OWNER
    }
    if (canLeaveSharedAlbum()) {
        return if (effectiveCanContribute()) {
            SharedParticipationRole.CONTRIBUTOR
        } else {
            SharedParticipationRole.VIEWER
        }
    }
    return if (effectiveCanContribute()) {
        SharedParticipationRole.CONTRIBUTOR
    } else {
        SharedParticipationRole.VIEWER
    }
}

/**
 * When myRole is present it alone decides, so an owned album whose myRole is contributor cannot
 * manage sharing. isOwnedByMe counts only when myRole is null.
 */
fun AlbumDto.canManageSharing(): Boolean {
    myRole?.let { roleName ->
        return AlbumGrantAccess.normalizedAccessRole(roleName) == SharedParticipationRole.OWNER
    }
    return isOwnedByMe == true
}

fun AlbumDto.participatesInSharedCollaboration(): Boolean =
    AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility) || hasGrantBasedSharedAccess()

fun AlbumDto.tracksSharedUnseen(): Boolean =
    participatesInSharedCollaboration() ||
        audienceSummary?.hasAudience == true ||
        isListedGrantPrivateAlbum()

/**
 * The visibility match is case-sensitive, and a null isOwnedByMe counts as not owned.
 */
fun AlbumDto.isListedGrantPrivateAlbum(): Boolean =
    isOwnedByMe != true && visibility == "private"

/** Shared album you manage, where contributions show an owner confirmation. */
fun AlbumDto.showsOwnerContributionConfirmation(): Boolean =
    tracksSharedUnseen() && canManageSharing()
