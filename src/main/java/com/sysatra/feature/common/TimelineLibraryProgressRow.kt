/*
 * Pairs one progress kind with its LibraryCapabilityRow work value.
 */
package com.sysatra.feature.common

data class TimelineLibraryProgressRow(
    val kind: TimelineLibraryProgressKind,
    val work: LibraryCapabilityRow,
)
