/*
 * Sends a job-creation payload by POST and decodes the reply into a CaptionJobCreateResponse. The
 * token is refreshed at most once, only on a 401 and only when a refresher is set. The second
 * response is not checked for 401 again, so validateHttp gets it directly.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SocialCaptionClient.createCaptionJob(
    owner: SocialCaptionClient,
    token: String,
    accepted: Set<Int>,
    path: String,
    payload: String,
    mediaType: MediaType?,
): CaptionJobCreateResponse {
    val tokenRefresher = tokenRefresher
    val json = json
    var response = execute(
        Request.Builder().url(owner.resolveUrl(path)).header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(payload.toRequestBody(mediaType)).build()
    )
    // Retry once with a refreshed token when the server rejects the current one.
    if (response.code == 401 && tokenRefresher != null) {
        // The rejected response is closed before the refresh so its connection is released before
        // a new call starts.
        response.close()
        val refreshed = tokenRefresher()
        response = execute(
            Request.Builder().url(owner.resolveUrl(path)).header("Authorization", "Bearer $refreshed")
                .header("Content-Type", "application/json")
                .post(payload.toRequestBody(mediaType)).build()
        )
    }
    // The body must be read before close, since reading a closed body fails; the status code stays
    // readable afterwards.
    val body = response.body?.string().orEmpty()
    response.close()
    validateHttp(response.code, accepted, body)
    if (body.isBlank()) throw SocialCaptionError.Transport
    return json.decodeFromString(body)
}
