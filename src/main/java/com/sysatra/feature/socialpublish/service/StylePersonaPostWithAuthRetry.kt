/*
 * Sends a JSON POST with a bearer token and decodes the reply into the reified type T. The request
 * closure is called with the starting token, then once more with a refreshed token if the server
 * answers 401 and a refresher is set. The last response is read, closed, passed to validateHttp
 * and decoded with the serializer for T.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Executes an HTTP POST that returns a JSON [T] and retries once after 401 when a
 * token refresher is registered.
 */
internal suspend inline fun <reified T : Any> StylePersonaRemoteAPI.sendPostWithAuthRetryInline(
    authHeader: String,
    acceptedStatuses: Set<Int>,
    path: String,
    payloadJSON: String,
    contentType: MediaType,
): T {
    val perform: (String) -> Response = { token ->
        client.newCall(
            Request
                .Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .post(payloadJSON.toRequestBody(contentType))
                .build(),
        ).execute()
    }

    val token = authHeader
    var response = perform(token)
    // Copying the property into a local lets the null check and the invoke use one value.
    val refresher = tokenRefresher
    if (response.code == 401 && refresher != null) {
        response.close()
        val refreshed = refresher.invoke()
        response = perform(refreshed)
    }
    val code = response.code
    // A null body becomes an empty string, which ends in Transport below if validateHttp returns
    // normally.
    val responseBody = response.body?.string().orEmpty()
    response.close()
    validateHttp(code, responseBody, acceptedStatuses)
    if (responseBody.isBlank()) throw StylePersonaAPIError.Transport
    return json.decodeFromString(json.serializersModule.serializer<T>(), responseBody)
}
