/*
 * Lists the distinct reasons a place recognition request can fail.
 */
package com.sysatra.feature.timeline.place

enum class PlaceRecognitionFailure {
    NotSignedIn,
    OriginalUnavailable,
    InsufficientCredits,
    TooManyAttempts,
    Unavailable,
    Failed
}
