/*
 * Holds cloud storage quota and usage figures decoded from snake_case JSON keys, with any absent
 * key falling back to zero, false or null, and derives a frozen flag from the raw state string.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Byte amounts are Long, so values above about 2 GB don't overflow.
 */
@Serializable
data class CloudStorageDetailDto(
    @SerialName("cloud_quota_bytes") val quotaBytes: Long = 0L,
    @SerialName("cloud_used_bytes") val usedShareBytes: Long = 0L,
    @SerialName("cloud_personal_share_bytes") val personalShareBytes: Long = 0L,
    @SerialName("cloud_family_sponsor_bytes") val familySponsorBytes: Long = 0L,
    @SerialName("cloud_used_original_host_bytes") val originalHostBytes: Long = 0L,
    @SerialName("cloud_original_hosting_count") val originalHostingCount: Int = 0,
    @SerialName("cloud_state") val cloudState: String? = null,
    @SerialName("cloud_is_family_sponsor") val cloudIsFamilySponsor: Boolean = false,
    @SerialName("cloud_family_storage_provider_name") val familyStorageProviderName: String? = null,
) {
    /**
     * True only for "frozen" or "reclaim", ignoring case and surrounding spaces, so " Reclaim "
     * counts. Null, blank, "ok" or unknown strings give false because fromWire returns null or Ok.
     */
    val isCloudFrozen: Boolean
        get() = CloudStorageState.fromWire(cloudState)?.showsFrozenBanner() == true
}
