/*
 * Errors the gate reports: the unlock prompt could not start, or authentication failed.
 */
package com.sysatra.feature.profile

sealed class HiddenGateAuthError {
    data object CannotStart : HiddenGateAuthError()
    data object Failed : HiddenGateAuthError()
}
