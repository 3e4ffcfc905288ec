/*
 * Holds one article draft row decoded by kotlinx.serialization, mapping snake_case keys onto
 * properties and keeping lifecycle as its raw string, which defaults to the draft value when
 * absent.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticleDraftListItem(
    val token: String,
    val title: String,
    val revision: ULong,
    @SerialName("image_count")
    val imageCount: Int,
    val lifecycle: String = ArticleDraftLifecycle.DRAFT.rawValue,
    @SerialName("compose_url")
    val composeURL: String,
    @SerialName("expires_at_iso")
    val expiresAtISO: String,
    @SerialName("updated_at_iso")
    val updatedAtISO: String,
    @SerialName("published_at_iso")
    val publishedAtISO: String? = null,
) {
    /**
     * Parsed from the raw string on each read, not cached.
     */
    val draftLifecycle: ArticleDraftLifecycle
        get() = ArticleDraftLifecycle.fromRaw(lifecycle)
}
