/*
 * Group and request identifiers that JoinInviteUi keeps in its pending field.
 */
package com.sysatra.feature.albums

data class JoinPendingUi(
    val groupId: String,
    val groupName: String,
    val requestId: String,
)
