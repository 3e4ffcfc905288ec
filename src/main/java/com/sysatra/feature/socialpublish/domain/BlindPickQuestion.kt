package com.sysatra.feature.socialpublish.domain

/**
 * Nothing here reorders slots; isCore is only carried as a flag.
 */
data class BlindPickQuestion(
    val headline: String,
    val isCore: Boolean,
    val slots: List<BlindPickSlot>,
)
