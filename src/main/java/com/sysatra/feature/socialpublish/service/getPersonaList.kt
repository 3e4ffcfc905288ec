/*
 * Fetches a persona list by bearer-token GET, retries once with a refreshed token after a 401,
 * checks the status against the accepted set and decodes the JSON body.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.Request

internal suspend fun StylePersonaRemoteAPI.getPersonaList(
    token: String,
    accepted: Set<Int>,
    path: String,
): PersonaListResponse {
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
        // The refreshed token is used only for this second call and is not kept here.
        val newToken = tokenRefresher!!()
        response = client.newCall(
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $newToken")
                .get()
                .build(),
        ).execute()
    }
    // The body has to be read before close, because OkHttp cannot read it afterward.
    val body = response.body?.string().orEmpty()
    val status = response.code
    response.close()
    validateHttp(status, body, accepted)
    if (body.isBlank()) throw StylePersonaAPIError.Transport
    return json.decodeFromString(PersonaListResponse.serializer(), body)
}
