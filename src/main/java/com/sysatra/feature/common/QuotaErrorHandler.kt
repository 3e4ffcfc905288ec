/*
 * Turns API quota failures into user-facing messages. Each handle function returns null unless the
 * Throwable is an ApiException with the matching quota flag set, so callers can try a handler and
 * fall back to their own error handling otherwise. The text comes from QuotaMessaging.
 * Shared-album handlers read the counts from the error payload, while member and custom-group
 * handlers use the hints the caller passes in.
 */
package com.sysatra.feature.common

import com.sysatra.core.network.ApiErrorPayload
import com.sysatra.core.network.ApiException

object QuotaErrorHandler {
    /**
     * showMembershipPaywall defaults to true, and neither handler in this object passes any other
     * value for it.
     */
    data class OwnerSharedAlbumQuotaResult(
        val message: String,
        val showMembershipPaywall: Boolean = true,
    )

    data class CustomGroupQuotaResult(
        val message: String,
        val showMembershipPaywall: Boolean = true,
    )

    /**
     * Limits the caller already knows. A null or blank tier name, or a missing or non-positive
     * limit, makes the matching QuotaMessaging function return its generic text.
     */
    data class MemberQuotaHints(
        val tierDisplayName: String? = null,
        val maxFriendsAlbumInvites: Int? = null,
        val maxCustomGroupMembers: Int? = null,
        val maxCustomGroupsOwned: Int? = null,
        val maxFamilyMembers: Int? = null,
    )

    /**
     * Uses the counted message only when both counts are present. For example, 3 owned of a
     * maximum of 3 gives the (3/3) text. A null payload or a missing count gives the fixed inline
     * text.
     */
    fun ownerSharedAlbumQuotaMessage(payload: ApiErrorPayload?): String {
        val ownedSharedAlbumsCount = payload?.ownedSharedAlbumsCount
        val maxOwnedSharedAlbums = payload?.maxOwnedSharedAlbums
        return if (ownedSharedAlbumsCount != null && maxOwnedSharedAlbums != null) {
            QuotaMessaging.sharedAlbumOwnerWithCounts(
                ownedSharedAlbumsCount,
                maxOwnedSharedAlbums,
            )
        } else {
            QuotaMessaging.SHARED_ALBUM_OWNER_INLINE
        }
    }

    /**
     * Runs the same check as handleOwnerSharedAlbumQuota but ignores the payload and always
     * returns the fixed invitee text.
     */
    fun handleInviteeOwnerSharedAlbumQuota(error: Throwable): String? {
        val apiError = error as? ApiException ?: return null
        if (!apiError.isSharedAlbumQuotaExceeded) return null
        return QuotaMessaging.SHARED_ALBUM_INVITEE
    }

    fun handleOwnerSharedAlbumQuota(error: Throwable): OwnerSharedAlbumQuotaResult? {
        val apiError = error as? ApiException ?: return null
        if (!apiError.isSharedAlbumQuotaExceeded) return null
        return OwnerSharedAlbumQuotaResult(
            message = ownerSharedAlbumQuotaMessage(apiError.payload),
        )
    }

    enum class MemberQuotaContext {
        FriendsInvite,
        GroupMembers,
        FamilyMembers,
    }

    /**
     * The context picks which hint limit is used and the other limits are ignored. For example,
     * GroupMembers reads only maxCustomGroupMembers.
     */
    fun handleMemberQuota(
        error: Throwable,
        context: MemberQuotaContext = MemberQuotaContext.FriendsInvite,
        hints: MemberQuotaHints? = null,
    ): String? {
        val apiError = error as? ApiException ?: return null
        if (!apiError.isMemberQuotaExceeded) return null
        return when (context) {
            MemberQuotaContext.FriendsInvite ->
                QuotaMessaging.memberQuotaFriendsInvite(hints?.tierDisplayName, hints?.maxFriendsAlbumInvites)
            MemberQuotaContext.GroupMembers ->
                QuotaMessaging.memberQuotaGroupMembers(hints?.tierDisplayName, hints?.maxCustomGroupMembers)
            MemberQuotaContext.FamilyMembers ->
                QuotaMessaging.memberQuotaFamilyMembers(hints?.tierDisplayName, hints?.maxFamilyMembers)
        }
    }

    /**
     * Uses isMemberQuotaExceeded, the same flag as handleMemberQuota, so the caller decides which
     * of the two handlers fits the failed action.
     */
    fun handleCustomGroupQuota(error: Throwable, hints: MemberQuotaHints? = null): CustomGroupQuotaResult? {
        val apiError = error as? ApiException ?: return null
        if (!apiError.isMemberQuotaExceeded) return null
        return CustomGroupQuotaResult(
            message = QuotaMessaging.customGroupOwnedLimit(hints?.tierDisplayName, hints?.maxCustomGroupsOwned),
        )
    }
}
