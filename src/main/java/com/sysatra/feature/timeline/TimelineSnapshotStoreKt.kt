/*
 * Re-exports both merge scheduling constants as top-level constants, visible from Java as members
 * of TimelineSnapshotStoreKt.
 */
@file:JvmName("TimelineSnapshotStoreKt")

package com.sysatra.feature.timeline

internal const val IDLE_MERGE_DEBOUNCE_MS = TimelineSnapshotStoreConfig.IDLE_MERGE_DEBOUNCE_MS

internal const val MERGE_BUDGET_PER_FRAME = TimelineSnapshotStoreConfig.MERGE_BUDGET_PER_FRAME
