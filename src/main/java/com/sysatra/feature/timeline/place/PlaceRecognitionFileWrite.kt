/*
 * Outcome of a file write: written, needs user consent through an intent sender, or failed.
 */
package com.sysatra.feature.timeline.place

import android.content.IntentSender

sealed class PlaceRecognitionFileWrite {
    data object Written : PlaceRecognitionFileWrite()
    data class NeedsConsent(val intentSender: IntentSender) : PlaceRecognitionFileWrite()
    data object Failed : PlaceRecognitionFileWrite()
}
