/*
 * Pairs a duplicate group id with the number of members it has.
 */
package com.sysatra.core.database

data class DuplicateGroupMemberCount(
    val groupId: String,
    val memberCount: Int,
)
