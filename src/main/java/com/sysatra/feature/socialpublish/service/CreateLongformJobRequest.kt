/*
 * Creates a longform job through the same flow: POST with a bearer token, one refresh-and-resend
 * on 401, then status validation and decoding into a LongformJobCreateResponse.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SocialCaptionClient.createLongformJob(
    owner: SocialCaptionClient,
    token: String,
    accepted: Set<Int>,
    path: String,
    payload: String,
    mediaType: MediaType?,
): LongformJobCreateResponse {
    val tokenRefresher = tokenRefresher
    val json = json
    var response = execute(
        Request.Builder().url(owner.resolveUrl(path)).header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(payload.toRequestBody(mediaType)).build()
    )
    // Retry once with a refreshed token when the server rejects the current one.
    if (response.code == 401 && tokenRefresher != null) {
        response.close()
        // The refreshed token is used for the resend only; the caller's token argument is left
        // unchanged.
        val refreshed = tokenRefresher()
        response = execute(
            Request.Builder().url(owner.resolveUrl(path)).header("Authorization", "Bearer $refreshed")
                .header("Content-Type", "application/json")
                .post(payload.toRequestBody(mediaType)).build()
        )
    }
    // Read fully into memory so the response can be closed before the status check and the decode.
    val body = response.body?.string().orEmpty()
    response.close()
    validateHttp(response.code, accepted, body)
    // Decoding an empty string would fail, so a blank body is reported as a transport error
    // instead.
    if (body.isBlank()) throw SocialCaptionError.Transport
    return json.decodeFromString(body)
}
