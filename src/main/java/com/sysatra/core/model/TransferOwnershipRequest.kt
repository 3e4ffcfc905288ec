/*
 * Request body naming the new owner, serialized under the key new_owner_id.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferOwnershipRequest(
    @SerialName("new_owner_id")
    val newOwnerId: String,
)
