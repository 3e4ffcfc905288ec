/*
 * Turns selectDiscoveryItem into a callback that passes a discovery item through unchanged.
 */
package com.sysatra.feature.timeline

class SelectDiscoveryItemAction(
    private val viewModel: TimelineSearchViewModel,
) : (TimelineSearchDiscoveryItem) -> Unit {
    override fun invoke(item: TimelineSearchDiscoveryItem) {
        viewModel.selectDiscoveryItem(item)
    }
}
