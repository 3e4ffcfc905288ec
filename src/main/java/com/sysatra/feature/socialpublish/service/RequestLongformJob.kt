/*
 * Polls a longform job with an authenticated GET and decodes the reply as a LongformJobPollResult.
 * A 401 with a tokenRefresher present leads to one repeated GET with the new token. The status and
 * body are then handed to validateHttp, and a blank body is refused before parsing.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.Request

internal suspend fun SocialCaptionClient.requestLongformJob(
    token: String,
    accepted: Set<Int>,
    path: String,
): LongformJobPollResult {
    var response = execute(
        Request.Builder()
            .url(resolveUrl(path))
            .header("Authorization", "Bearer $token")
            .get()
            .build(),
    )
    // Retry once with a refreshed token when the current one is rejected.
    if (response.code == 401 && tokenRefresher != null) {
        response.close()
        val fresh = tokenRefresher!!.invoke()
        response = execute(
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $fresh")
                .get()
                .build(),
        )
    }
    val code = response.code
    // The body is read into a string before close, because the stream cannot be read after the
    // response is closed.
    val payload = response.body?.string().orEmpty()
    response.close()
    validateHttp(code, accepted, payload)
    if (payload.isBlank()) throw SocialCaptionError.Transport
    return json.decodeFromString(LongformJobPollResult.serializer(), payload)
}
