/*
 * Holds one style persona as decoded from JSON with kotlinx.serialization, where @SerialName maps
 * the snake_case keys onto the Kotlin property names. It is a plain immutable value with no
 * behavior of its own.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys for parameters without defaults must be present in the input or decoding fails; defaulted
 * ones fall back to empty lists, empty strings, false or null when absent.
 */
@Serializable
data class StylePersonaDTO(
    val id: String,
    @SerialName("display_name") val displayName: String,
    val emoji: String,
    @SerialName("sort_order") val sortOrder: Int,
    @SerialName("content_focus") val contentFocus: String,
    /** 受众描述 */
    val audience: String,
    /** taboos JSON 数组 → List */
    val taboos: List<String> = emptyList(),
    val brief: String = "",
    @SerialName("discloses_names") val disclosesNames: Boolean = false,
    /** style_examples JSON 数组 → List */
    @SerialName("style_examples") val styleExamples: List<StyleExampleDTO> = emptyList(),
    @SerialName("layout_style") val layoutStyle: String,
    @SerialName("caption_archetype") val captionArchetype: String,
    @SerialName("detail_level") val detailLevel: String,
    @SerialName("source_template_id") val sourceTemplateId: String? = null,
    val products: List<ProductDTO> = emptyList(),
    @SerialName("shop_cards") val shopCards: List<ShopCardDTO> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
)
