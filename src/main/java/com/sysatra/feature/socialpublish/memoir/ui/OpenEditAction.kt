/*
 * Opens the editor for the timeline's city cluster whose key matches the bound row's city key.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimeline
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineAxisRow

internal class OpenEditAction(
    private val timeline: MemoryTimeline,
    private val viewModel: MemoryTimelineViewModel,
    private val row: MemoryTimelineAxisRow,
) : () -> Unit {
    override fun invoke() {
        val cluster = timeline.byCity.firstOrNull { it.cityKey == row.cityKey }
        // If no cluster in the timeline shares the row's city key, the action does nothing.
        if (cluster != null) viewModel.openEdit(cluster)
    }
}
