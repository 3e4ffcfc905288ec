package com.sysatra.feature.profile

/** Result categories of library organizing. */
enum class LibraryOrganizingResult {
    Wishlist,
    Memoir,
    People,
    Search,
    Duplicates,
}
