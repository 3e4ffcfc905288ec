/*
 * Holds one group's summary as decoded from snake_case JSON keys, plus derived checks for a custom
 * group type and whether its invite code is usable at a given time.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupSummaryDto(
    val id: String,
    @SerialName("group_type") val groupType: String,
    val name: String,
    @SerialName("invite_code") val inviteCode: String,
    @SerialName("owner_id") val ownerId: String,
    @SerialName("member_count") val memberCount: Int,
    @SerialName("require_approval") val requireApproval: Boolean = true,
    @SerialName("invite_code_enabled") val inviteCodeEnabled: Boolean = true,
    @SerialName("invite_code_expires_at") val inviteCodeExpiresAt: String? = null,
) {
    /**
     * Exact, case-sensitive match, so any other groupType value is not custom.
     */
    val isCustom: Boolean get() = groupType == "custom"

    // An enabled code without a parseable expiry counts as active.
    fun isInviteCodeActive(nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (!inviteCodeEnabled) return false
        val exp = inviteCodeExpiresAt ?: return true
        val expirationMillis = parseInviteExpiryMillis(exp) ?: return true
        // Expiry is exclusive: a code whose expiry equals nowMillis is already inactive.
        return expirationMillis > nowMillis
    }
}
