/*
 * Capture-result callback that ignores its Boolean result, for callers that need no reaction.
 */
package com.sysatra.feature.digitization

private object CapturePhotoCallback : (Boolean) -> Unit {
    override fun invoke(result: Boolean) = Unit
}
