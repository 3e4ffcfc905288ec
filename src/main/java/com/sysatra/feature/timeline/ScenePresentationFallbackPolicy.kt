/*
 * Holds the fallback event name and log tag as named constants.
 */
package com.sysatra.feature.timeline

internal object ScenePresentationFallbackPolicy {
    const val fallbackEventName: String = "SceneMutation.Fallback"
    const val logTag: String = "SceneMutationSync"
}
