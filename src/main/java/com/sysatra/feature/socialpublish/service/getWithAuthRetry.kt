/*
 * Sends an authenticated GET, retries once with a refreshed token after a 401, checks the status,
 * and decodes the JSON body into whatever type the caller names.
 */
@file:JvmName("PersonaGetWithAuthRetryKt")

package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.serializer
import okhttp3.Request

/**
 * The function is inline with a reified T so that the serializer for T can be looked up at each
 * call site.
 */
internal suspend inline fun <reified T> StylePersonaRemoteAPI.getWithAuthRetry(
    token: String,
    accepted: Set<Int>,
    path: String,
): T {
    var response = client.newCall(
        Request.Builder()
            .url(resolveUrl(path))
            .header("Authorization", "Bearer $token")
            .get()
            .build(),
    ).execute()
    // On 401, refresh the token once and repeat the request.
    if (response.code == 401 && tokenRefresher != null) {
        response.close()
        val newToken = tokenRefresher!!()
        response = client.newCall(
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $newToken")
                .get()
                .build(),
        ).execute()
    }
    val body = response.body?.string().orEmpty()
    val status = response.code
    response.close()
    validateHttp(status, body, accepted)
    // A blank body throws Transport even when the status is in the accepted set, so an empty reply
    // still fails.
    if (body.isBlank()) throw StylePersonaAPIError.Transport
    return json.decodeFromString(json.serializersModule.serializer<T>(), body)
}
