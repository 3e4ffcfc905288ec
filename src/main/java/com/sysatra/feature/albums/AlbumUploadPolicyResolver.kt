/*
 * Turns an album's optional upload policy, the current network and a cellular override into flags
 * for whether uploads may run and whether videos are included.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPoliciesDto
import com.sysatra.feature.common.TransferNetworkPolicy

/**
 * Pure policy resolver for album uploads (no Android dependencies).
 */
object AlbumUploadPolicyResolver {
    data class EffectiveUploadPolicy(
        val wifiOnly: Boolean,
        val blockedByWifi: Boolean,
        val includeVideo: Boolean,
    )

    fun effectiveUpload(
        policies: AlbumPoliciesDto?,
        isOnWifi: Boolean,
        cellularUploadOverride: Boolean = TransferNetworkPolicy.cellularUploadOverride,
    ): EffectiveUploadPolicy {
        /**
         * Wi-Fi-only applies only when the flag is explicitly true; a null policy, upload or value
         * means false.
         */
        val wifiOnly = policies?.upload?.wifiOnly == true
        /**
         * Blocked only when all three hold: Wi-Fi-only, not on Wi-Fi, and no cellular override.
         */
        val blockedByWifi = wifiOnly && !isOnWifi && !cellularUploadOverride
        /**
         * Videos are excluded only by an explicit false; any null along the chain keeps them.
         */
        val includeVideo = policies?.upload?.includeVideo != false
        return EffectiveUploadPolicy(
            wifiOnly = wifiOnly,
            blockedByWifi = blockedByWifi,
            includeVideo = includeVideo,
        )
    }

    fun hasWifiBlockedPending(
        policies: AlbumPoliciesDto?,
        isOnWifi: Boolean,
        pendingShareUploadCount: Int,
    ): Boolean {
        // A zero or negative count never reports a Wi-Fi block.
        if (pendingShareUploadCount <= 0) return false
        return effectiveUpload(policies, isOnWifi).blockedByWifi
    }

    fun pendingShareUploadCount(progress: AlbumShareUploadProgress?): Int =
        progress?.pendingShareUploadCount ?: 0
}
