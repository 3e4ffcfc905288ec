/*
 * Pairs the categories found available with a wishlist match count.
 */
package com.sysatra.feature.profile

data class LibraryOrganizingProbeResult(
    val available: Set<LibraryOrganizingResult>,
    val wishlistMatchCount: Int,
)
