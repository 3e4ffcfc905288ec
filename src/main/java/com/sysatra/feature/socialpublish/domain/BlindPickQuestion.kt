package com.sysatra.feature.socialpublish.domain

/**
 * Nothing here reorders slots; shuffleOptions is only carried as a flag.
 */
data class BlindPickQuestion(
    val prompt: String,
    val slots: List<BlindPickSlot>,
    val shuffleOptions: Boolean,
)
