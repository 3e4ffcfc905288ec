package com.sysatra.feature.socialpublish.domain

/**
 * One filled key-fact line, anchored to [KeyFactFieldSpec.id].
 */
data class KeyFactValue(
    val id: String,
    val value: String
)
