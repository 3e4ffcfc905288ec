/*
 * Maps each piece of group-access section text to a string resource, and picks labels from raw
 * group-type and role strings. Matching is case-insensitive through lowercase(), so "Family" and
 * "FAMILY" both take the family branch. Unknown values never throw: they fall back to the generic
 * groups label, the custom revoke message or the viewer role. Some getters share one resource, for
 * example the family section title with the family group-type label, and the revoke button with
 * its confirm button.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes

/** 「家庭与分组访问」区块文案。 */
internal object AlbumGroupAccessCopy {
    /**
     * Visible outside the object, unlike GroupTypes, and compared against lowercased input.
     */
    object Roles {
        const val VIEWER = "viewer"
        const val CONTRIBUTOR = "contributor"
    }

    private object GroupTypes {
        const val FAMILY = "family"
        const val CUSTOM = "custom"
    }

    @StringRes
    fun sectionTitleRes(): Int = R.string.albums_group_access_title

    @StringRes
    fun sectionIntroRes(): Int = R.string.albums_group_access_intro

    @StringRes
    fun familySectionTitleRes(): Int = R.string.album_sharing_target_family

    @StringRes
    fun familySectionIntroRes(): Int = R.string.albums_family_section_intro

    @StringRes
    fun familyEmptyHintRes(): Int = R.string.album_sharing_family_grant_empty_hint

    @StringRes
    fun emptyTitleRes(): Int = R.string.albums_group_access_empty

    @StringRes
    fun emptyHintRes(): Int = R.string.albums_group_access_empty_hint

    @StringRes
    fun roleViewerLabelRes(): Int = R.string.album_group_access_role_viewer

    @StringRes
    fun roleContributorLabelRes(): Int = R.string.album_group_access_role_contributor

    @StringRes
    fun revokeButtonRes(): Int = R.string.albums_revoke_grant

    @StringRes
    fun revokeConfirmTitleRes(): Int = R.string.albums_revoke_grant_title

    @StringRes
    fun revokeConfirmButtonRes(): Int = R.string.albums_revoke_grant

    /**
     * Cancel text comes from the common module's R class rather than this feature's.
     */
    @StringRes
    fun cancelRes(): Int = com.sysatra.feature.common.R.string.common_cancel

    @StringRes
    fun revokeFamilyConfirmTitleRes(): Int =
        R.string.album_group_access_stop_share_confirm_title

    @StringRes
    fun revokeFamilyConfirmButtonRes(): Int =
        R.string.album_group_access_stop_share_confirm_button

    @StringRes
    fun setRoleFailedRes(): Int = R.string.albums_group_set_role_failed

    @StringRes
    fun revokeFailedRes(): Int = R.string.albums_group_revoke_failed

    @StringRes
    fun loadFailedRes(): Int = R.string.albums_group_load_failed

    @StringRes
    fun memberCountLabelRes(): Int = R.string.album_group_access_member_count

    /**
     * For example, "CUSTOM" lowercases to custom and gets the custom-type label, while "school"
     * falls through to the groups label.
     */
    @StringRes
    fun groupTypeLabelRes(groupType: String): Int =
        when (groupType.lowercase()) {
            GroupTypes.FAMILY -> R.string.album_sharing_target_family
            GroupTypes.CUSTOM -> R.string.albums_group_type_custom
            else -> R.string.album_sharing_target_groups
        }

    /**
     * Only family gets the stop-sharing message; custom and every other type share the custom
     * revoke message.
     */
    @StringRes
    fun revokeConfirmMessageRes(groupType: String): Int =
        when (groupType.lowercase()) {
            GroupTypes.FAMILY -> R.string.album_group_access_stop_share_confirm_message
            else -> R.string.albums_revoke_custom_message
        }

    /**
     * Unrecognized or empty roles display as viewer, the same as an explicit viewer role.
     */
    @StringRes
    fun roleLabelRes(role: String): Int =
        when (role.lowercase()) {
            Roles.VIEWER -> roleViewerLabelRes()
            Roles.CONTRIBUTOR -> roleContributorLabelRes()
            else -> roleViewerLabelRes()
        }
}
