/*
 * Holds a confirmed place's name key, provider type and bound local identifiers.
 */
package com.sysatra.feature.socialpublish.memoir.domain

data class ConfirmedPlaceCategoryInput(
    val nameKey: String,
    val providerType: String?,
    val boundLocalIdentifiers: List<String>,
)
