/*
 * Lets code that cannot use constructor injection get the singleton MembershipNavController from
 * Hilt.
 */
package com.sysatra.feature.common

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface MembershipNavEntryPoint {
    fun membershipNavController(): MembershipNavController
}
