/*
 * Posts a JSON payload with a bearer token and decodes the reply as a CaptionAPIResult. On a 401,
 * when a tokenRefresher is set, it sends the same request once more with a fresh token. It then
 * reads and closes the response, passes the status to validateHttp with accepted, and rejects a
 * blank body before decoding.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SocialCaptionClient.requestCaption(
    token: String,
    accepted: Set<Int>,
    path: String,
    payload_: String,
    mediaType: MediaType,
): CaptionAPIResult {
    var response = execute(
        Request.Builder()
            .url(resolveUrl(path))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(payload_.toRequestBody(mediaType))
            .build(),
    )
    // Retry once with a refreshed token when the current one is rejected.
    if (response.code == 401 && tokenRefresher != null) {
        // The rejected response is closed unread before the second call is made.
        response.close()
        val fresh = tokenRefresher!!.invoke()
        response = execute(
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $fresh")
                .header("Content-Type", "application/json")
                .post(payload_.toRequestBody(mediaType))
                .build(),
        )
    }
    val code = response.code
    // A null body becomes an empty string, so it ends at the Transport error below instead of
    // reaching the decoder.
    val payload = response.body?.string().orEmpty()
    response.close()
    validateHttp(code, accepted, payload)
    if (payload.isBlank()) throw SocialCaptionError.Transport
    return json.decodeFromString(CaptionAPIResult.serializer(), payload)
}
