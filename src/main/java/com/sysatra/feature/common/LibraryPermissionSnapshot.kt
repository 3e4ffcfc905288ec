/*
 * Pairs read access with media location access at one moment.
 */
package com.sysatra.feature.common

data class LibraryPermissionSnapshot(
    val readGranted: Boolean,
    val mediaLocationGranted: Boolean
)
