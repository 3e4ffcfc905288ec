/*
 * Lists the three purposes a join invite flow can carry.
 */
package com.sysatra.feature.albums

enum class JoinInvitePurpose {
    Unified,
    FamilyOnly,
    GroupOnly,
}
