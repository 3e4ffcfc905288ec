/*
 * Holds the key-name prefix for stale detail snapshots, visible only within this file.
 */
package com.sysatra.core.datastore

private object StaleSnapshotKey {
    const val prefix = "detail_snapshot_stale_"
}
