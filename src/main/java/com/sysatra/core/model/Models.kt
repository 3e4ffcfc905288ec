/*
 * Extensions that map family response types to FamilySummary, turning a null requireApproval into
 * true.
 */
package com.sysatra.core.model

// --- Extensions --------------------------------------------------------------

fun FamilyDto.toSummary() = FamilySummary(id, name, inviteCode, memberCount, ownerId, requireApproval ?: true)
/**
 * The caller supplies the name, and the later FamilySummary parameters keep their defaults.
 */
fun CreateFamilyResponse.toSummary(name: String) = FamilySummary(id, name, inviteCode, memberCount)
/**
 * The invite code is set to an empty string.
 */
fun JoinFamilyResponse.toSummary() = FamilySummary(id, name, inviteCode = "", memberCount = memberCount)
