/*
 * Retry ceiling and batch size used by the scene topology outbox.
 */
package com.sysatra.feature.timeline

internal object SceneTopologyOutboxPolicy {
    const val maxAttempts = 6
    const val drainBatchLimit = 20
}
