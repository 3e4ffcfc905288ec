/*
 * When a true value arrives, consumes the pending social pick request and enters selection mode.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

private class PublishSocialPickCollector(
    private val vm: TimelineViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False emissions are ignored.
        if (!value) return
        vm.publishTabCoordinator.consumeOpenTimelineSocialPick()
        vm.enterSelectionMode()
    }
}
