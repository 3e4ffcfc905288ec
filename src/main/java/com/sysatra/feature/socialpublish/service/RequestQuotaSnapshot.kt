/*
 * Performs an authenticated GET on path and decodes the reply as a QuotaAPIResult. It follows the
 * same steps as the other request helpers: a single retry on a 401, read-then-close, a
 * validateHttp check against accepted, and a Transport error for a blank body.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.Request

internal suspend fun SocialCaptionClient.requestQuotaSnapshot(
    token: String,
    accepted: Set<Int>,
    path: String,
): QuotaAPIResult {
    var response = execute(
        Request.Builder()
            .url(resolveUrl(path))
            .header("Authorization", "Bearer $token")
            .get()
            .build(),
    )
    // Retry once with a refreshed token when the current one is rejected.
    if (response.code == 401 && tokenRefresher != null) {
        // Closing before the refresh call keeps the unused 401 response from staying open while a
        // new token is fetched.
        response.close()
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
    // validateHttp receives the already-read text, so the body is still available to it after the
    // response is closed.
    validateHttp(code, accepted, payload)
    if (payload.isBlank()) throw SocialCaptionError.Transport
    return json.decodeFromString(QuotaAPIResult.serializer(), payload)
}
