/*
 * Posts a JSON payload with a bearer token and decodes the reply as a CharacterSketchResponse, in
 * the same order of steps as the caption request. There is one retry on a 401 when a
 * tokenRefresher exists, then a full read of the body, closing, status validation against accepted
 * and a blank check before decoding.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.memoir.domain.CharacterSketchResponse
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SocialCaptionClient.requestCharacterSketch(
    token: String,
    accepted: Set<Int>,
    path: String,
    payload_: String,
    mediaType: MediaType,
): CharacterSketchResponse {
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
        response.close()
        val fresh = tokenRefresher!!.invoke()
        // There is only one retry: if the fresh token also gets a 401, that response goes on to
        // validateHttp like any other.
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
    val payload = response.body?.string().orEmpty()
    response.close()
    validateHttp(code, accepted, payload)
    // Whitespace-only bodies count as blank here, so they fail as Transport rather than being
    // passed to the decoder.
    if (payload.isBlank()) throw SocialCaptionError.Transport
    return json.decodeFromString(CharacterSketchResponse.serializer(), payload)
}
