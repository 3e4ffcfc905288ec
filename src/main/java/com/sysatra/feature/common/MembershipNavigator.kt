/*
 * The call used to open the membership screen with a focus; MembershipNavController implements it.
 */
package com.sysatra.feature.common

interface MembershipNavigator {
    fun openMembership(focus: MembershipEntryFocus)
}
