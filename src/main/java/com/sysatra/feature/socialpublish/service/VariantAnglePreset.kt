/*
 * Serializable preset that pairs an id and a label with instruction text.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.Serializable

@Serializable
data class VariantAnglePreset(
    val id: String,
    val label: String,
    val instruction: String
)
