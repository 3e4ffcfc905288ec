/*
 * Three dispositions a regeo batch item can take, carried in RegeoBatchFailurePlan.
 */
package com.sysatra.feature.timeline

enum class RegeoBatchItemDisposition {
    ServerMiss,
    TerminalStop,
    Retryable
}
