/*
 * The interval defaults to 300,000 ms, which is five minutes. Assigning the var changes it for the
 * whole process.
 */
package com.sysatra.feature.timeline

/** 快照对账心跳配置。 */
object TimelineSnapshotReconcileConfig {
    private const val RECONCILE_HEARTBEAT_INTERVAL_MS = 300_000L

    /** 可覆盖的心跳间隔（毫秒）。 */
    var heartbeatIntervalMs: Long = RECONCILE_HEARTBEAT_INTERVAL_MS
}
