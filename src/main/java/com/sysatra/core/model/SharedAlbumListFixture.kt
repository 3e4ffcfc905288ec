/*
 * Pairs the current user's id with a list of shared album items decoded from JSON.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both keys are required because neither has a default.
 */
@Serializable
data class SharedAlbumListFixture(
    @SerialName("current_user_id")
    val currentUserId: String,
    val albums: List<SharedAlbumListItemDto>,
)
