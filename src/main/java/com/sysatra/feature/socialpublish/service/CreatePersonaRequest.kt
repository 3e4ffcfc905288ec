/*
 * Declares the request body for creating a persona, with @SerialName mapping the camelCase
 * properties to snake_case JSON keys.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the last three fields have defaults, so decoding fills them with null or empty lists when
 * the JSON omits them, while a missing required field makes kotlinx.serialization decoding fail.
 */
@Serializable
data class CreatePersonaRequest(
    @SerialName("display_name") val displayName: String,
    val emoji: String,
    @SerialName("sort_order") val sortOrder: Int,
    @SerialName("content_focus") val contentFocus: String,
    val audience: String,
    val taboos: List<String>,
    val brief: String,
    @SerialName("discloses_names") val disclosesNames: Boolean,
    @SerialName("style_examples") val styleExamples: List<StyleExampleDTO>,
    @SerialName("layout_style") val layoutStyle: String,
    @SerialName("caption_archetype") val captionArchetype: String,
    @SerialName("detail_level") val detailLevel: String,
    @SerialName("source_template_id") val sourceTemplateId: String? = null,
    val products: List<ProductDTO> = emptyList(),
    @SerialName("shop_cards") val shopCards: List<ShopCardDTO> = emptyList(),
)
