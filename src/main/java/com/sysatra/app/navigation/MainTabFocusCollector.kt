/*
 * Collects MembershipEntryFocus values and turns each one into a profile billing route on the nav
 * controller, so every emission triggers one navigation.
 */
package com.sysatra.app.navigation

import androidx.navigation.NavHostController
import com.sysatra.feature.common.MembershipEntryFocus
import kotlinx.coroutines.flow.FlowCollector

internal class MainTabFocusCollector(
    private val navController: NavHostController,
) : FlowCollector<MembershipEntryFocus> {
    override suspend fun emit(value: MembershipEntryFocus) {
        val route = when (value) {
            MembershipEntryFocus.Recharge -> "profile_recharge"
            MembershipEntryFocus.RestorePacks -> "profile_restore_packs"
            // Upgrade and None share the general membership route. The when has no else branch, so
            // a new focus value fails to compile here until it is mapped.
            MembershipEntryFocus.Upgrade,
            MembershipEntryFocus.None,
            -> "profile_membership"
        }
        navController.openProfileBilling(route)
    }
}
