/*
 * Signals that a longform job's assets are ready by posting the JSON payload with a bearer token.
 * On a 401 it retries once with a refreshed token, then validates the status and decodes the reply
 * as EmptyJsonBody.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SocialCaptionClient.postSignalLongformJobAssetsReady(token: String, accepted: Set<Int>, urlResolver: SocialCaptionClient, path: String, payload: String, mediaType: MediaType): EmptyJsonBody {
    var response = execute(Request.Builder().url(urlResolver.resolveUrl(path)).header("Authorization", "Bearer $token").header("Content-Type", "application/json").post(payload.toRequestBody(mediaType)).build())
    val refresher = tokenRefresher
    if (response.code == 401 && refresher != null) {
        response.close()
        val newToken = refresher.invoke()
        // Rebuilt with the new token, sending the same path and payload again.
        response = execute(Request.Builder().url(urlResolver.resolveUrl(path)).header("Authorization", "Bearer $newToken").header("Content-Type", "application/json").post(payload.toRequestBody(mediaType)).build())
    }
    val statusCode = response.code
    val body = response.body?.string().orEmpty()
    response.close()
    validateHttp(statusCode, accepted, body)
    // A blank body throws SocialCaptionError.Transport, so even this empty result needs a
    // non-blank JSON body such as {}.
    return json.decodeFromString(EmptyJsonBody.serializer(), body.ifBlank { throw SocialCaptionError.Transport })
}
