/*
 * Lists the phases an export can report, one value at a time.
 */
package com.sysatra.feature.profile

enum class ExportState {
    Idle,
    Generating,
    Ready,
    Failed,
}
