/*
 * Reloads billing status when connectivity comes back, but only if the current billing precheck
 * asks for recovery on reconnect.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import kotlinx.coroutines.flow.FlowCollector

internal class BillingReconnectCollector(private val viewModel: MemoirGenerationViewModel) : FlowCollector<Boolean> {
  override suspend fun emit(connected: Boolean) {
    if (!connected) return

    if (!viewModel._state.value.billingPrecheck.needsRecoveryOnReconnect) return

    viewModel.loadBillingStatus()
  }
}
