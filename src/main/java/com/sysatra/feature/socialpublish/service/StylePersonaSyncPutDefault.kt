/*
 * Non-generic form of the PUT retry that always decodes a PersonaListResponse, building requests
 * in a local function instead of a lambda. It runs on the caller's dispatcher, with no withContext
 * switch.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Sends the sync PUT and decodes the persona list, retrying once after 401 when a
 * token refresher is registered.
 */
internal suspend fun StylePersonaRemoteAPI.syncPutWithAuthRetry(
    authHeader: String,
    acceptedStatuses: Set<Int>,
    path: String,
    payloadJSON: String,
    contentType: MediaType,
): PersonaListResponse {
    fun perform(token: String): Response =
        client.newCall(
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .put(payloadJSON.toRequestBody(contentType))
                .build(),
        ).execute()

    var response = perform(authHeader)
    val refresher = tokenRefresher
    if (response.code == 401 && refresher != null) {
        response.close()
        // The refreshed token serves only this retry; authHeader is not changed, so a later call
        // starts with whatever token its caller passes.
        response = perform(refresher.invoke())
    }
    val code = response.code
    val responseBody = response.body?.string().orEmpty()
    response.close()
    validateHttp(code, responseBody, acceptedStatuses)
    // A blank body after an accepted status counts as a transport failure and is not decoded.
    if (responseBody.isBlank()) throw StylePersonaAPIError.Transport
    return json.decodeFromString(json.serializersModule.serializer<PersonaListResponse>(), responseBody)
}
