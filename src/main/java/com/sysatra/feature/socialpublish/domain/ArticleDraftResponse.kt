/*
 * Defines the draft article payload that kotlinx.serialization decodes from JSON, with snake_case
 * keys mapped to properties through @SerialName.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The lifecycle, sourceAlbumId, placeName and collab properties default to null, so their keys may
 * be missing from the JSON. Every other key must be present, or decoding throws a
 * MissingFieldException.
 */
@Serializable
data class ArticleDraftResponse(
    val token: String,
    val title: String,
    val blocks: List<ArticleBlock>,
    @SerialName("image_pool") val imagePool: List<ArticleImageAsset>,
    val revision: ULong,
    @SerialName("target_text_length") val targetTextLength: Int,
    @SerialName("target_preset") val targetPreset: String,
    @SerialName("image_credits_charged") val imageCreditsCharged: Int,
    @SerialName("text_credits_charged") val textCreditsCharged: Int,
    val lifecycle: String? = null,
    @SerialName("compose_url") val composeURL: String,
    @SerialName("expires_at_iso") val expiresAtISO: String,
    @SerialName("source_album_id") val sourceAlbumId: String? = null,
    @SerialName("place_name") val placeName: String? = null,
    val collab: ArticleCollabMetadata? = null,
)
