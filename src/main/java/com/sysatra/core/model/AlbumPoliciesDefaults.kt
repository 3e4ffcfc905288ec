/*
 * Derives album policy defaults from an album's visibility string and decides whether a viewer
 * sees contributor names. Visibility and mode names are lowercase string constants, and each check
 * lowercases its input first, so case is ignored. forVisibility builds a full AlbumPoliciesDto
 * whose only visibility-dependent parts are the originals mode and the propose flag, and effective
 * falls back to it when an album has no stored policies.
 */
package com.sysatra.core.model

object AlbumPoliciesDefaults {
    object Visibility {
        const val PRIVATE = "private"
        const val FAMILY = "family"
        const val FRIENDS = "friends"

        /**
         * Private, or any unrecognised string, gives false.
         */
        fun isSharedWithOthers(visibility: String): Boolean =
            visibility.lowercase() == FAMILY || visibility.lowercase() == FRIENDS

        /** Family albums always accept client-published person tags; other albums only when shared with family. */
        fun acceptsClientPersonTagPublish(visibility: String, sharedWithFamily: Boolean = false): Boolean =
            visibility.lowercase() == FAMILY || sharedWithFamily
    }

    object OriginalModes {
        const val PRINT_ONLY = "print_only"
        const val ON_REQUEST = "on_request"
        const val PRE_APPROVED = "pre_approved"

        /**
         * Example: "Family" gives print_only, while "friends", "private" or an unknown value give
         * on_request.
         */
        fun defaultMode(visibility: String): String =
            if (visibility.lowercase() == Visibility.FAMILY) PRINT_ONLY else ON_REQUEST

        fun modeFor(visibility: String, preApprovedEnabled: Boolean): String =
            when {
                // The pre-approved flag wins over visibility.
                preApprovedEnabled -> PRE_APPROVED
                else -> defaultMode(visibility)
            }
    }

    object NotifyOnPhotoAdded {
        const val ALL = "all"
        const val OFF = "off"
        const val MENTIONS = "mentions"
    }

    object DefaultMemberRoles {
        const val CONTRIBUTOR = "contributor"
        const val VIEWER = "viewer"
    }

    fun forVisibility(visibility: String): AlbumPoliciesDto {
        val vis = visibility.lowercase()
        // Only friends albums allow proposing photos when viewer upload is off.
        val friends = vis == Visibility.FRIENDS
        return AlbumPoliciesDto(
            upload = AlbumUploadPolicyDto(
                viewerUpload = false,
                autoAddOnUpload = true,
                autoPublishOnUpload = true,
            ),
            original = AlbumOriginalPolicyDto(
                mode = OriginalModes.defaultMode(visibility),
                autoApproveDeliveryLink = true,
            ),
            collaboration = AlbumCollaborationPolicyDto(
                defaultMemberRole = DefaultMemberRoles.CONTRIBUTOR,
                allowProposeWhenViewerUploadOff = friends,
            ),
            privacy = AlbumPrivacyPolicyDto(
                thirdParty = false,
                showContributorNames = true,
            ),
            notify = AlbumNotifyPolicyDto(
                onPhotoAdded = NotifyOnPhotoAdded.ALL,
            ),
        )
    }

    /**
     * Stored policies are returned whole rather than merged with defaults, so any null sub-policy
     * in them stays null.
     */
    fun effective(album: AlbumDto): AlbumPoliciesDto = album.policies ?: forVisibility(album.visibility)
}

fun AlbumDto?.showsContributorNamesToViewer(): Boolean {
    if (this == null) return true
    if (isOwnedByMe == true) return true
    // Names are hidden only when privacy explicitly sets false; a missing privacy block or flag
    // shows them.
    return policies?.privacy?.showContributorNames != false
}
