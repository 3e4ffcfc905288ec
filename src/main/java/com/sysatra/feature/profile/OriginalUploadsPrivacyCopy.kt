/*
 * Supplies the string resource IDs for the original-uploads privacy screen. It also maps upload or
 * revoke failures to a specific message resource, and falls back to the exception's own text.
 */
package com.sysatra.feature.profile

import com.sysatra.core.network.ApiException
import java.util.Locale

object OriginalUploadsPrivacyCopy {
    fun titleRes(): Int = R.string.privacy_uploads_title

    fun emptyRes(): Int = R.string.privacy_uploads_empty

    fun itemTitleRes(): Int = R.string.privacy_uploads_item_title

    fun itemExpiresRes(): Int = R.string.privacy_uploads_item_expires

    fun itemRevokeRes(): Int = R.string.privacy_uploads_item_revoke

    fun revokeConfirmRes(): Int = R.string.privacy_uploads_revoke_confirm

    fun photoRevokeConfirmRes(): Int = R.string.privacy_uploads_photo_revoke_confirm

    fun revokeDoneRes(): Int = R.string.privacy_uploads_revoke_done

    fun ttlDaysRes(): Int = R.string.privacy_uploads_ttl_days

    fun ttlHoursRes(): Int = R.string.privacy_uploads_ttl_hours

    fun ttlMinutesRes(): Int = R.string.privacy_uploads_ttl_minutes

    /**
     * Cancel comes from the shared common module's resources, not from this feature's R.
     */
    fun cancelRes(): Int = com.sysatra.feature.common.R.string.common_cancel

    /**
     * Maps an [ApiException] to a specific string resource by its flags or
     * structured error code; returns null for anything else.
     */
    fun errorMessageRes(error: Throwable): Int? {
        // Any Throwable that is not an ApiException yields null.
        val apiError = error as? ApiException ?: return null
        return when {
            // The flags are checked before the structured code, in this order, so an error with
            // several flags set resolves to the first one. The code is uppercased with
            // Locale.ROOT, so "quota_exceeded" still matches QUOTA_EXCEEDED. A null or unlisted
            // code yields null.
            apiError.isOriginalHostingLimit -> R.string.original_error_hosting_limit
            apiError.isOriginalRevokeBlocked -> R.string.original_error_revoke_blocked
            apiError.isOriginalAlreadyRevoked -> R.string.original_error_already_revoked
            else -> when (apiError.structuredErrorCode
                ?.uppercase(java.util.Locale.ROOT)) {
                "QUOTA_EXCEEDED" -> R.string.original_error_quota_exceeded
                "PHOTO_NOT_FOUND" -> R.string.original_error_photo_not_found
                "ALBUM_NOT_FOUND" -> R.string.original_error_album_not_found
                "CROSS_PHOTOGRAPHER" -> R.string.original_error_cross_photographer
                "DUPLICATE_PENDING" -> R.string.original_error_duplicate_pending
                "NOT_A_MEMBER" -> R.string.original_error_not_a_member
                else -> null
            }
        }
    }

    /** The error's message, or an empty string when it is missing or blank. */
    fun errorFallback(error: Throwable): String =
        error.message?.takeIf { it.isNotBlank() } ?: ""
}
