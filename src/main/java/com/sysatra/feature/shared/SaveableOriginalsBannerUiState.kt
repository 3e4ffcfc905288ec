/*
 * Holds the banner's count and save progress, each defaulting to zero or false.
 */
package com.sysatra.feature.shared

data class SaveableOriginalsBannerUiState(
    val count: Int = 0,
    val isSaving: Boolean = false,
    val progressCompleted: Int = 0,
    val progressTotal: Int = 0,
)
