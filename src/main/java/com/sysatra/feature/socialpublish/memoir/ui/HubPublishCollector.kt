/*
 * On every emission, publishes the hub before and after refreshing its rebuild scheduler with
 * false.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import kotlinx.coroutines.flow.FlowCollector

class HubPublishCollector(private val model: MemoirHubViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.publishHub()
        model.rebuildScheduler.refresh(false)
        model.publishHub()
    }
}
