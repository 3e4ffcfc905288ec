/*
 * Closed set of states a model resource moves through, from idle and download progress to ready or
 * a failure; two of the states carry counts for display.
 */
package com.sysatra.feature.common

/**
 * User-facing model availability phase.
 */
sealed class ModelResourcePhase {
    data object Idle : ModelResourcePhase()
    data object Preparing : ModelResourcePhase()
    data class Downloading(val completed: Long, val total: Long) : ModelResourcePhase()
    data object WaitingToRetry : ModelResourcePhase()
    data object Ready : ModelResourcePhase()
    data class InsufficientSpace(val required: Long, val available: Long) : ModelResourcePhase()
    data object Unavailable : ModelResourcePhase()
    data object Corrupt : ModelResourcePhase()
    data object Untrusted : ModelResourcePhase()
}
