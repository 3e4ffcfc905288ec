/*
 * Restore progress states: Queued and Processing carry a nullable step text, Creating and Done
 * carry a RestoreTool, and Downloading and Cancelled carry nothing.
 */
package com.sysatra.feature.digitization

sealed class RestoreStatus {
    data class Queued(val step: String?) : RestoreStatus()
    data class Processing(val step: String?) : RestoreStatus()
    object Downloading : RestoreStatus()
    data class Creating(val tool: RestoreTool) : RestoreStatus()
    data class Done(val tool: RestoreTool) : RestoreStatus()
    object Cancelled : RestoreStatus()
}
