/*
 * Toasts for timeline search: a resource id with format arguments and optional undo, raw text, or
 * a location denial or timeout.
 */
package com.sysatra.feature.timeline

sealed class TimelineSearchToast {
    data class Res(
        val id: Int,
        val args: List<Any> = emptyList(),
        val undoable: Boolean = false,
    ) : TimelineSearchToast()

    data class External(val message: String) : TimelineSearchToast()
    data object LocationDenied : TimelineSearchToast()
    data object LocationTimeout : TimelineSearchToast()
}
