/*
 * Plain, non-serializable family record; the owner is optional and approval defaults to required.
 */
package com.sysatra.core.model

data class FamilySummary(
    val id: String,
    val name: String,
    val inviteCode: String,
    val memberCount: Int,
    val ownerId: String? = null,
    val requireApproval: Boolean = true,
)
