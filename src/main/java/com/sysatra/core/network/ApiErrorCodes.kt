/*
 * Collects backend error_code string values as compile-time constants, with the wishlist and
 * family-album codes in labelled groups.
 */
package com.sysatra.core.network

/**
 * Backend `error_code` values.
 */
object ApiErrorCodes {

    const val LEGACY_FREE_CANNOT_CREATE_SHARED_ALBUM = "FREE_CANNOT_CREATE_SHARED_ALBUM"

    const val SHARED_ALBUM_QUOTA_EXCEEDED = "SHARED_ALBUM_QUOTA_EXCEEDED"

    const val ALBUM_NOT_FOUND = "ALBUM_NOT_FOUND"

    const val MEMBER_QUOTA_EXCEEDED = "MEMBER_QUOTA_EXCEEDED"

    const val CROSS_PHOTOGRAPHER = "CROSS_PHOTOGRAPHER"

    const val NOT_A_MEMBER = "NOT_A_MEMBER"

    const val ORIGINAL_HOSTING_LIMIT = "ORIGINAL_HOSTING_LIMIT"

    const val ALREADY_REVOKED = "ALREADY_REVOKED"

    const val ORIGINAL_REVOKE_BLOCKED = "ORIGINAL_REVOKE_BLOCKED"

    const val PHOTO_NOT_FOUND = "PHOTO_NOT_FOUND"

    /**
     * QUOTA_EXCEEDED is a separate value from the prefixed quota codes, so a suffix or substring
     * match would also catch those.
     */
    const val QUOTA_EXCEEDED = "QUOTA_EXCEEDED"

    // --- Wishlist ---

    const val WISHLIST_QUOTA_EXCEEDED = "WISHLIST_QUOTA_EXCEEDED"

    const val WISHLIST_PLACE_QUOTA_EXCEEDED = "WISHLIST_PLACE_QUOTA_EXCEEDED"

    const val WISHLIST_FOLLOW_QUOTA_EXCEEDED = "WISHLIST_FOLLOW_QUOTA_EXCEEDED"

    const val WISHLIST_PUBLIC_QUOTA_EXCEEDED = "WISHLIST_PUBLIC_QUOTA_EXCEEDED"

    const val DUPLICATE_PENDING = "DUPLICATE_PENDING"

    // --- Family albums ---

    const val FAMILY_CAPACITY_EXCEEDED = "family_capacity_exceeded"

    /**
     * The family-album codes are spelled in lower case, unlike the upper-case codes above, so any
     * exact string match must use them as written.
     */
    const val ALREADY_IN_FAMILY = "already_in_family"

    const val JOIN_REQUEST_RATE_LIMITED = "join_request_rate_limited"
}
