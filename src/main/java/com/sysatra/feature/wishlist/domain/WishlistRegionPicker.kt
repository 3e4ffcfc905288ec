/*
 * Filters region names by a case- and accent-insensitive substring match; both sides are
 * decomposed to NFD, stripped of combining marks and lowercased, so "sao" finds "São". A blank
 * query returns the list unchanged.
 */
package com.sysatra.feature.wishlist.domain

import java.text.Normalizer
import java.util.Locale

fun wishlistRegionPickerOptions(options: List<String>, query: String): List<String> {
    val search = regionSearchKey(query.trim())
    if (search.isEmpty()) return options
    return options.filter { regionSearchKey(it).contains(search) }
}

private fun regionSearchKey(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
