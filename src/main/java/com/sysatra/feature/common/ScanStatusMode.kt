/*
 * Enumerates four scan states: hidden, running, paused and finalizing.
 */
package com.sysatra.feature.common

enum class ScanStatusMode {
    Hidden,
    Running,
    Paused,
    Finalizing,
}
