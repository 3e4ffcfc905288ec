/*
 * Posts a JSON payload to create a caption retry job with a bearer token. On a 401 it retries once
 * with a refreshed token, then checks the status against accepted and decodes the reply as
 * CaptionJobCreateResponse.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SocialCaptionClient.postRetryCaptionJob(token: String, accepted: Set<Int>, urlResolver: SocialCaptionClient, path: String, payload: String, mediaType: MediaType): CaptionJobCreateResponse {
    var response = execute(Request.Builder().url(urlResolver.resolveUrl(path)).header("Authorization", "Bearer $token").header("Content-Type", "application/json").post(payload.toRequestBody(mediaType)).build())
    // Copied to a local so that the null check and the invoke see the same refresher.
    val refresher = tokenRefresher
    // Only one retry is made, so a second 401 falls through to validateHttp.
    if (response.code == 401 && refresher != null) {
        response.close()
        val newToken = refresher.invoke()
        response = execute(Request.Builder().url(urlResolver.resolveUrl(path)).header("Authorization", "Bearer $newToken").header("Content-Type", "application/json").post(payload.toRequestBody(mediaType)).build())
    }
    val statusCode = response.code
    val body = response.body?.string().orEmpty()
    response.close()
    validateHttp(statusCode, accepted, body)
    // A blank body throws SocialCaptionError.Transport instead of being decoded.
    return json.decodeFromString(CaptionJobCreateResponse.serializer(), body.ifBlank { throw SocialCaptionError.Transport })
}
