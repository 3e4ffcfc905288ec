/*
 * Performs an authenticated GET on path and decodes the reply as a
 * MemoirFirstGenerationStatusResponse, retrying once with a token from tokenRefresher after a 401.
 * The status code and raw body go to validateHttp before the body is checked for blankness and
 * parsed.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.Request

internal suspend fun SocialCaptionClient.requestMemoirFirstGenerationStatus(
    token: String,
    accepted: Set<Int>,
    path: String,
): MemoirFirstGenerationStatusResponse {
    var response = execute(
        Request.Builder()
            .url(resolveUrl(path))
            .header("Authorization", "Bearer $token")
            .get()
            .build(),
    )
    // Retry once with a refreshed token when the current one is rejected.
    if (response.code == 401 && tokenRefresher != null) {
        response.close()
        // The refreshed token is used only for this retry; the token argument itself stays
        // unchanged, so the caller still holds the old one.
        val fresh = tokenRefresher!!.invoke()
        response = execute(
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $fresh")
                .get()
                .build(),
        )
    }
    val code = response.code
    val payload = response.body?.string().orEmpty()
    response.close()
    validateHttp(code, accepted, payload)
    if (payload.isBlank()) throw SocialCaptionError.Transport
    return json.decodeFromString(MemoirFirstGenerationStatusResponse.serializer(), payload)
}
