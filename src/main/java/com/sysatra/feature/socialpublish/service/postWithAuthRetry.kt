/*
 * Posts a JSON payload with a bearer token, retries once with a refreshed token after a 401,
 * checks the status against the accepted codes, and decodes the reply as a StylePersonaDTO.
 */
@file:JvmName("PersonaPostWithAuthRetryKt")

package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun StylePersonaRemoteAPI.postWithAuthRetry(
    token: String,
    accepted: Set<Int>,
    path: String,
    payload: String,
    mediaType: MediaType,
): StylePersonaDTO {
    var response = client.newCall(
        Request.Builder()
            .url(resolveUrl(path))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(payload.toRequestBody(mediaType))
            .build(),
    ).execute()
    // On 401, refresh the token once and repeat the request.
    if (response.code == 401 && tokenRefresher != null) {
        // The 401 response is closed first so that its connection is freed before the retry opens
        // a new one.
        response.close()
        val newToken = tokenRefresher!!()
        // The request body is rebuilt from the same payload string, so the retry sends the same
        // content with the new token.
        response = client.newCall(
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $newToken")
                .header("Content-Type", "application/json")
                .post(payload.toRequestBody(mediaType))
                .build(),
        ).execute()
    }
    // A missing body becomes an empty string, which then fails the blank check after validation.
    val body = response.body?.string().orEmpty()
    val status = response.code
    response.close()
    validateHttp(status, body, accepted)
    if (body.isBlank()) throw StylePersonaAPIError.Transport
    return json.decodeFromString(StylePersonaDTO.serializer(), body)
}
