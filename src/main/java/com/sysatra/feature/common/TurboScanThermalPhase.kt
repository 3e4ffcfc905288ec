/*
 * Enumerates scan thermal states: normal, slowed down or paused.
 */
package com.sysatra.feature.common

enum class TurboScanThermalPhase {
    Normal,
    Slowdown,
    Paused,
}
