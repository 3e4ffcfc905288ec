/*
 * Wraps onMosaicSaved as a callback that receives the created item's id.
 */
package com.sysatra.feature.timeline

internal class MosaicSavedRef(private val receiver: TimelineViewModel) : (Long) -> Unit {
    override fun invoke(createdId: Long) {
        receiver.onMosaicSaved(createdId)
    }
}
