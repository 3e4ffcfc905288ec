/*
 * Holds the user-facing quota messages. Fixed constants cover cases where limits are unknown, and
 * builder functions insert a tier name and a limit. Each tier-based builder falls back to its
 * constant unless the tier name is non-blank and the limit is positive.
 */
package com.sysatra.feature.common

object QuotaMessaging {
    const val SHARED_ALBUM_OWNER_INLINE =
        "普通共享相册已达当前档位上限；滚动相册共享不计入此配额。升级后可创建更多。"

    const val SHARED_ALBUM_INVITEE =
        "相册主人的普通共享相册已达上限，请联系对方升级会员后再试。"

    const val MEMBER_QUOTA_FRIENDS_INVITE =
        "本相册好友邀请人数已达上限，升级账户可扩容。"

    const val MEMBER_QUOTA_GROUP_MEMBERS =
        "群组成员人数已达当前档位上限，升级账户可扩容。"

    const val MEMBER_QUOTA_FAMILY_MEMBERS =
        "家庭成员人数已达当前档位上限，升级账户可扩容。"

    const val CUSTOM_GROUP_OWNED_FALLBACK =
        "自建群组数量已达当前档位上限，升级账户可扩容。"

    /**
     * Always formats owned and max with no fallback, so 5 and 5 become (5/5).
     * ownerSharedAlbumQuotaMessage checks both counts for null before calling it.
     */
    fun sharedAlbumOwnerWithCounts(owned: Int, max: Int): String =
        "已达当前档位普通共享相册上限（$owned/$max）。滚动相册不计入配额，可升级解锁更多。"

    /**
     * A max of 0, or a blank tier such as "  ", returns the constant instead of a message showing
     * a zero limit.
     */
    fun memberQuotaFriendsInvite(tierDisplayName: String?, max: Int?): String =
        if (!tierDisplayName.isNullOrBlank() && max != null && max > 0) {
            "你当前是 $tierDisplayName 用户，本相册最多可加入 $max 人。升级账户可扩容。"
        } else {
            MEMBER_QUOTA_FRIENDS_INVITE
        }

    fun memberQuotaGroupMembers(tierDisplayName: String?, max: Int?): String =
        if (!tierDisplayName.isNullOrBlank() && max != null && max > 0) {
            "你当前是 $tierDisplayName 用户，每个群组最多 $max 人。升级账户可扩容。"
        } else {
            MEMBER_QUOTA_GROUP_MEMBERS
        }

    fun memberQuotaFamilyMembers(tierDisplayName: String?, max: Int?): String =
        if (!tierDisplayName.isNullOrBlank() && max != null && max > 0) {
            "你当前是 $tierDisplayName 用户，家庭最多 $max 人。升级账户可扩容。"
        } else {
            MEMBER_QUOTA_FAMILY_MEMBERS
        }

    fun customGroupOwnedLimit(tierDisplayName: String?, max: Int?): String =
        if (!tierDisplayName.isNullOrBlank() && max != null && max > 0) {
            "你当前是 $tierDisplayName 用户，最多可创建 $max 个群组。升级账户可扩容。"
        } else {
            CUSTOM_GROUP_OWNED_FALLBACK
        }
}
