/*
 * Maps an HTTP status and body to a failure reason.
 */
package com.sysatra.feature.timeline.place

object PlaceRecognitionFailures {
    fun fromHttp(statusCode: Int, body: String): PlaceRecognitionFailure = when {
        statusCode == 401 -> PlaceRecognitionFailure.NotSignedIn
        statusCode == 503 -> PlaceRecognitionFailure.Unavailable
        // A 429 whose body contains "too many" in any case means too many attempts; this check
        // must come before the plain 429 branch, which means insufficient credits.
        statusCode == 429 && body.contains("too many", ignoreCase = true) ->
            PlaceRecognitionFailure.TooManyAttempts
        statusCode == 429 -> PlaceRecognitionFailure.InsufficientCredits
        else -> PlaceRecognitionFailure.Failed
    }
}
