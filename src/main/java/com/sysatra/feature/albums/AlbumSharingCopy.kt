/*
 * Maps each piece of album-sharing sheet text to an Android string resource id, so composables get
 * their wording through one object instead of naming resources directly. Most members return a
 * fixed id. A few choose an id from data: the invite footer depends on whether an expiry is
 * present, and the role label on a case-insensitive role match. The object also derives a
 * one-character avatar initial from a participant, and returns one quota message as a plain string
 * rather than an id. AlbumSharingDateFormat calls back into this object to pick the invite footer
 * before filling it in.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumParticipantDto
import java.util.Locale

/**
 * 相册共享弹窗文案与参与者角色标签。
 */
object AlbumSharingCopy {

    fun sheetTitleRes(): Int = R.string.album_sharing_title

    fun doneRes(): Int = R.string.albums_done

    /**
     * Cancel comes from the shared common module's resources, not from this feature's R.
     */
    fun cancelRes(): Int = com.sysatra.feature.common.R.string.common_cancel

    fun confirmRes(): Int = R.string.albums_confirm

    fun descriptionShareTipRes(): Int = R.string.albums_sharing_description_tip

    fun localOnlyHintRes(): Int = R.string.album_sharing_local_only_hint

    fun localOnlyPromoteTitleRes(): Int = R.string.album_sharing_local_only_promote_title

    fun localOnlyPromoteMessageRes(): Int = R.string.album_sharing_local_only_promote_message

    fun localOnlyPromoteConfirmRes(): Int = R.string.album_sharing_local_only_promote_confirm

    fun ownerOnlyHintRes(): Int = R.string.album_sharing_owner_only

    fun pendingCreateHintRes(): Int = R.string.album_sharing_pending_create_hint

    fun promotePrivateTitleRes(): Int = R.string.albums_promote_private_title

    fun promotePrivateFriendsMessageRes(): Int = R.string.albums_promote_private_friends

    fun promotePrivateFamilyMessageRes(): Int = R.string.albums_promote_private_family

    fun promotePrivateConfirmRes(): Int = R.string.albums_promote_private_confirm

    fun inviteSectionTitleRes(): Int = R.string.albums_invite_section_title

    fun invitePlaceholderRes(): Int = R.string.albums_invite_placeholder

    fun inviteActiveNoUrlRes(): Int = R.string.albums_invite_active_no_url

    fun generateInviteRes(): Int = R.string.album_detail_share_invite

    fun regenerateInviteRes(): Int = R.string.album_detail_share_invite

    fun sharePosterRes(): Int = R.string.albums_share_poster

    fun revokeInviteRes(): Int = R.string.albums_revoke_invite

    fun shareModeTitleRes(): Int = R.string.albums_share_mode_title

    fun shareModeMessageRes(): Int = R.string.albums_share_mode_message

    fun shareToFriendRes(): Int = R.string.albums_share_to_friend

    fun shareToGroupRes(): Int = R.string.albums_share_to_group

    fun shareGeneratePosterRes(): Int = R.string.albums_share_generate_poster

    fun regenerateInviteTitleRes(): Int = R.string.albums_regenerate_invite_title

    fun regenerateInviteMessageRes(): Int = R.string.albums_regenerate_invite_message

    fun regenerateInviteConfirmRes(): Int = R.string.albums_regenerate_invite_title

    fun participantsEmptyRes(): Int = R.string.albums_participants_empty

    fun revokedToastRes(): Int = R.string.albums_invite_revoked_toast

    fun generatedToastRes(): Int = R.string.albums_invite_generated_toast

    fun generatingPosterRes(): Int = R.string.albums_generating_poster

    fun offlineErrorRes(): Int = R.string.albums_sharing_offline

    fun mockApiErrorRes(): Int = R.string.albums_sharing_mock_error

    fun loadFailedRes(): Int = R.string.albums_sharing_load_failed

    fun createInviteFailedRes(): Int = R.string.albums_create_invite_failed

    fun revokeInviteFailedRes(): Int = R.string.albums_revoke_invite_failed

    fun setRoleFailedRes(): Int = R.string.albums_set_role_failed

    fun removeParticipantFailedRes(): Int = R.string.albums_remove_participant_failed

    fun roleActionPromoteRes(): Int = R.string.albums_role_promote

    fun roleActionDemoteRes(): Int = R.string.albums_role_demote

    fun roleActionRemoveRes(): Int = R.string.albums_remove

    fun promoteTitleRes(): Int = R.string.albums_promote_title

    fun promoteMessageRes(): Int = R.string.albums_promote_message

    fun demoteTitleRes(): Int = R.string.albums_demote_title

    fun demoteMessageRes(): Int = R.string.albums_demote_message

    fun removeTitleRes(): Int = R.string.albums_remove_participant_title

    fun removeConfirmRes(): Int = R.string.albums_remove

    fun removeMessageRes(): Int = R.string.albums_remove_participant_message

    fun shareChooserTitleRes(): Int = R.string.albums_share_chooser_title

    fun adminsComingSoonRes(): Int = R.string.albums_admins_coming_soon

    fun participantsHeaderRes(): Int = R.string.albums_participants_header

    fun inviteInactiveFooterRes(): Int = R.string.albums_invite_inactive_footer

    /**
     * Slot footers come in a remaining variant and a full variant; nothing in this object decides
     * which one applies.
     */
    fun inviteSlotsRemainingFooterRes(): Int = R.string.albums_invite_slots_remaining

    fun inviteSlotsFullFooterRes(): Int = R.string.albums_invite_slots_full

    fun shareMessageRes(): Int = R.string.albums_share_message

    /**
     * A null or blank expiry selects the plain active text; any other value selects the until
     * variant, which AlbumSharingDateFormat.inviteActiveFooter fills with the formatted expiry, or
     * with the raw text when it does not parse.
     */
    fun inviteActiveFooterRes(expiresAt: String?): Int =
        when {
            expiresAt.isNullOrBlank() -> AlbumSharingDateFormat.inviteActiveRes()
            else -> AlbumSharingDateFormat.inviteActiveUntilRes()
        }

    /**
     * Lowercases with Locale.ROOT so matching ignores case and the device locale, e.g. "Owner" or
     * "VIEWER" still match; any other role, including an empty string, falls back to the generic
     * member label.
     */
    fun participantRoleLabelRes(role: String): Int =
        when (role.lowercase(Locale.ROOT)) {
            ParticipantRoles.OWNER -> R.string.albums_role_owner
            ParticipantRoles.CONTRIBUTOR -> R.string.albums_role_contributor
            ParticipantRoles.VIEWER -> R.string.albums_role_viewer
            else -> R.string.albums_role_member
        }

    /**
     * Returned as a literal string rather than a resource id, so Android resources do not localize
     * it and callers show it as is.
     */
    fun sharedAlbumQuotaBlocked(): String =
        "普通共享相册已达当前档位上限；滚动相册共享不计入此配额。升级后可创建更多。"

    /**
     * Takes the first character of displayName and uppercases it, e.g. "alice" gives "A"; an empty
     * name gives "?".
     */
    fun participantInitial(participant: AlbumParticipantDto): String =
        participant.displayName.firstOrNull()?.uppercaseChar()?.toString() ?: "?"

    /**
     * The constants are lowercase because participantRoleLabelRes compares them against the
     * lowercased role.
     */
    private object ParticipantRoles {
        const val OWNER = "owner"
        const val CONTRIBUTOR = "contributor"
        const val VIEWER = "viewer"
    }
}
