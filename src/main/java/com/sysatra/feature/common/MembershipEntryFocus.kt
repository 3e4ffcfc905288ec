/*
 * Selects which section the membership screen opens on; None means no particular section.
 */
package com.sysatra.feature.common

enum class MembershipEntryFocus {
    None,
    Upgrade,
    Recharge,
    RestorePacks,
}
