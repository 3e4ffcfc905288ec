package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to merge the person `aliasPersonId` into `canonicalPersonId`, with an
 * optional `similarity` score for the pair.
 */
@Serializable
data class MergePersonRequest(
    @SerialName("alias_person_id") val aliasPersonId: String,
    @SerialName("canonical_person_id") val canonicalPersonId: String,
    @SerialName("similarity") val similarity: Float? = null,
)
