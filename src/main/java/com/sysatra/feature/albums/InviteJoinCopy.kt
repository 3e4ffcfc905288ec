/*
 * Central lookup of string resource ids for the join-by-code flow, so callers ask for copy by role
 * instead of naming resources. Each purpose-aware getter sends GroupOnly to the matching group
 * getter at the end of the object, and gives Unified and FamilyOnly the shared album wording. The
 * no-argument overloads return that shared wording directly. Most other getters map one role to
 * one id, though several roles share an id.
 */
package com.sysatra.feature.albums

internal object InviteJoinCopy {
    fun menuRes(): Int = R.string.album_join_by_code_menu

    /**
     * This when is an expression, so it must stay exhaustive: adding a purpose needs a branch here
     * and in the four purpose-aware getters below.
     */
    fun titleRes(purpose: JoinInvitePurpose): Int = when (purpose) {
        JoinInvitePurpose.GroupOnly -> groupTitleRes()
        JoinInvitePurpose.Unified,
        JoinInvitePurpose.FamilyOnly,
        -> R.string.albums_join_code_title
    }

    /**
     * Returns the same id as the non-GroupOnly branch above; keep the two in step if the shared
     * title changes, and likewise for the hint, placeholder, example and action pairs.
     */
    fun titleRes(): Int = R.string.albums_join_code_title

    fun hintRes(purpose: JoinInvitePurpose): Int = when (purpose) {
        JoinInvitePurpose.GroupOnly -> groupHintRes()
        JoinInvitePurpose.Unified,
        JoinInvitePurpose.FamilyOnly,
        -> R.string.albums_join_code_hint
    }

    fun hintRes(): Int = R.string.albums_join_code_hint

    fun placeholderRes(purpose: JoinInvitePurpose): Int = when (purpose) {
        JoinInvitePurpose.GroupOnly -> groupPlaceholderRes()
        JoinInvitePurpose.Unified,
        JoinInvitePurpose.FamilyOnly,
        -> R.string.album_join_by_code_placeholder
    }

    fun placeholderRes(): Int = R.string.album_join_by_code_placeholder

    fun exampleRes(purpose: JoinInvitePurpose): Int = when (purpose) {
        JoinInvitePurpose.GroupOnly -> groupExampleRes()
        JoinInvitePurpose.Unified,
        JoinInvitePurpose.FamilyOnly,
        -> R.string.albums_join_code_example
    }

    fun exampleRes(): Int = R.string.albums_join_code_example

    fun actionRes(purpose: JoinInvitePurpose): Int = when (purpose) {
        JoinInvitePurpose.GroupOnly -> groupActionRes()
        JoinInvitePurpose.Unified,
        JoinInvitePurpose.FamilyOnly,
        -> R.string.albums_next
    }

    fun actionRes(): Int = R.string.albums_next

    /**
     * Comes from com.sysatra.feature.common's R rather than this package's R.
     */
    fun cancelRes(): Int = com.sysatra.feature.common.R.string.common_cancel

    /**
     * scanActionRes and scanTitleRes return the same id, so the button and the title show
     * identical text unless one is repointed.
     */
    fun scanActionRes(): Int = R.string.albums_scan_qr

    fun scanTitleRes(): Int = R.string.albums_scan_qr

    fun scanHintRes(): Int = R.string.albums_scan_qr_hint

    fun scanUnavailableRes(): Int = R.string.albums_scan_unavailable

    fun scanNeedCameraRes(): Int = R.string.albums_scan_need_camera

    fun pasteRes(): Int = R.string.albums_paste_detected

    fun detectedFamilyRes(): Int = R.string.albums_detected_family

    fun detectedGroupRes(): Int = R.string.albums_detected_group

    fun detectedAlbumRes(): Int = R.string.albums_detected_album

    fun minLengthRes(): Int = R.string.albums_min_code_length

    fun needLoginRes(): Int = R.string.album_join_by_code_need_login

    fun invalidCodeRes(): Int = R.string.album_join_by_code_failed

    fun joinedAlbumNoticeRes(): Int = R.string.albums_joined_album_notice

    fun joinedGroupRes(): Int = R.string.albums_joined_group

    fun joinedFamilyRes(): Int = R.string.albums_joined_family

    /**
     * The preview title and its apply button share albums_apply_join.
     */
    fun previewTitleRes(): Int = R.string.albums_apply_join

    fun previewApplyRes(): Int = R.string.albums_apply_join

    fun previewMessagePlaceholderRes(): Int = R.string.albums_apply_message_placeholder

    fun waitingTitleRes(): Int = R.string.albums_waiting_title

    fun waitingSubtitleRes(): Int = R.string.albums_waiting_subtitle

    fun waitingHintRes(): Int = R.string.albums_waiting_hint

    fun waitingAutoRefreshRes(): Int = R.string.albums_waiting_auto_refresh

    /**
     * Cancelling while waiting uses the withdraw-application wording.
     */
    fun waitingCancelRes(): Int = R.string.albums_withdraw_apply

    fun previewOwnerRes(): Int = R.string.albums_preview_owner

    /**
     * Reuses album_group_access_member_count rather than a preview-specific string.
     */
    fun previewMembersRes(): Int = R.string.album_group_access_member_count

    fun importHintRes(): Int = R.string.albums_import_next_hint

    fun previewMessageRes(): Int = R.string.albums_apply_message

    /**
     * The group getters are the GroupOnly targets of the purpose-aware getters above and can also
     * be called directly.
     */
    fun groupTitleRes(): Int = R.string.albums_join_group_title

    fun groupHintRes(): Int = R.string.albums_join_group_hint

    fun groupPlaceholderRes(): Int = R.string.albums_join_group_placeholder

    fun groupExampleRes(): Int = R.string.albums_join_group_example

    fun groupActionRes(): Int = R.string.albums_join_group_action
}
