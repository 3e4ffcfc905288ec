/*
 * Follows the same flow as the POST helper but sends a PUT, inside withContext(Dispatchers.IO) so
 * the blocking execute calls run on the IO dispatcher. Only one retry is made: a second 401 is not
 * refreshed again and goes straight to validateHttp.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Executes an HTTP PUT that returns a JSON [T] and retries once after 401 when a
 * token refresher is registered.
 */
internal suspend inline fun <reified T : Any> StylePersonaRemoteAPI.sendPutWithAuthRetry(
    authHeader: String,
    acceptedStatuses: Set<Int>,
    path: String,
    payloadJSON: String,
    contentType: MediaType,
): T = withContext(Dispatchers.IO) {
    val perform: (String) -> Response = { token ->
        client.newCall(
            Request
                .Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .put(payloadJSON.toRequestBody(contentType))
                .build(),
        ).execute()
    }

    val token = authHeader
    var response = perform(token)
    val refresher = tokenRefresher
    if (response.code == 401 && refresher != null) {
        // Closing the 401 response before the second call releases its connection; the refresher
        // is only called after that.
        response.close()
        val refreshed = refresher.invoke()
        response = perform(refreshed)
    }
    val code = response.code
    // The body is read into a string before close, since it can only be consumed while the
    // response is open.
    val responseBody = response.body?.string().orEmpty()
    response.close()
    validateHttp(code, responseBody, acceptedStatuses)
    if (responseBody.isBlank()) throw StylePersonaAPIError.Transport
    json.decodeFromString(json.serializersModule.serializer<T>(), responseBody)
}
