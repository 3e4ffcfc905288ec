/*
 * Holds one scene mutation as a serializable record whose snake_case JSON keys map to Kotlin
 * properties through SerialName.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires kind, owner key and affected ids; the other fields fall back to null when
 * their keys are absent.
 */
@Serializable
data class SceneMutationItemDto(
    val kind: String,
    val source: String? = null,
    @SerialName("owner_burst_group_key")
    val ownerBurstGroupKey: String,
    @SerialName("affected_fingerprint_ids")
    val affectedFingerprintIds: List<String>,
    @SerialName("representative_fingerprint_id")
    val representativeFingerprintId: String? = null,
    @SerialName("member_fingerprint_ids")
    val memberFingerprintIds: List<String>? = null,
    @SerialName("detached_fingerprint_ids")
    val detachedFingerprintIds: List<String>? = null,
    @SerialName("member_count")
    val memberCount: Int? = null,
)
