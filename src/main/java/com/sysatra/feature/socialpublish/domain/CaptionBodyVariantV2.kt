/*
 * Serializable caption body variant; a gloss missing from input decodes as null.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

@Serializable
data class CaptionBodyVariantV2(
    val id: String,
    val label: String,
    val text: String,
    val gloss: String? = null,
)
