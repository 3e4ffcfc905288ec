/*
 * Sends a JSON PUT with a bearer token on the IO dispatcher and decodes the reply as a
 * StylePersonaDTO. On a 401, when a refresher is set, it fetches a new token once and retries; the
 * final status and body then pass through validateHttp.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal suspend fun sendPutWithRefresh(
    outer: StylePersonaRemoteAPI,
    api: StylePersonaRemoteAPI,
    token: String,
    acceptedCodes: Set<Int>,
    path: String,
    bodyJson: String,
    mediaType: MediaType
): StylePersonaDTO = withContext(Dispatchers.IO) {
    suspend fun call(currentToken: String): Response {
        val request = Request.Builder()
            .url(outer.resolveUrl(path))
            .header("Authorization", "Bearer $currentToken")
            .header("Content-Type", "application/json")
            .put(bodyJson.toRequestBody(mediaType))
            .build()
        return api.client.newCall(request).execute()
    }

    var response = call(token)
    val refresh = api.tokenRefresher
    if (response.code == 401 && refresh != null) {
        // The first response is closed before retrying to release its connection; a second 401 is
        // not retried.
        response.close()
        val refreshed = refresh()
        response = call(refreshed)
    }
    val code = response.code
    val body = response.body?.string().orEmpty().also { response.close() }
    api.validateHttp(code, body, acceptedCodes)
    // A missing or blank body, even with an accepted status code, ends as Transport.
    if (body.isBlank()) throw StylePersonaAPIError.Transport
    api.json.decodeFromString<StylePersonaDTO>(body)
}
