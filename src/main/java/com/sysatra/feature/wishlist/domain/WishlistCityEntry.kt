package com.sysatra.feature.wishlist.domain

/**
 * City entry, with an extra [admin1] field to disambiguate same-named
 * cities in different regions.
 */
data class WishlistCityEntry(
    val qid: String,
    val name: String,
    val nameEn: String,
    val countryCode: String,
    val admin1: String = "",
)

/**
 * Second line of a city row: the Latin name when the UI reads Latin script, the region when the
 * Latin name is shared by another city, then the country; null when none applies.
 */
fun wishlistCitySubtitle(
    entry: WishlistCityEntry,
    usesLatin: Boolean,
    countryName: String?,
    latinNameCollides: Boolean,
): String? {
    val parts = buildList {
        if (usesLatin && entry.nameEn.isNotBlank() && entry.nameEn != entry.name) add(entry.nameEn)
        if (latinNameCollides && entry.admin1.isNotBlank()) add(entry.admin1)
        if (!countryName.isNullOrBlank()) add(countryName)
    }
    return parts.joinToString(" · ").ifEmpty { null }
}
