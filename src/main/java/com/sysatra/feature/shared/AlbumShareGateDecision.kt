/*
 * Two-valued outcome, fire or wait, for a share gate check.
 */
package com.sysatra.feature.shared

enum class AlbumShareGateDecision {
    FIRE,
    WAIT,
}
