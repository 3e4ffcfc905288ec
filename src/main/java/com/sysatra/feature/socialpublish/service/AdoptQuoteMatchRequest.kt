/*
 * Posts a JSON payload with a bearer token to a path resolved by owner and decodes the reply into
 * an EmptyJsonBody. A 401 leads to one token refresh and one resend of the same payload, and
 * whatever the second call returns is kept.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SocialCaptionClient.adoptQuoteMatch(
    owner: SocialCaptionClient,
    token: String,
    accepted: Set<Int>,
    path: String,
    payload: String,
    mediaType: MediaType?,
): EmptyJsonBody {
    // Copied into a local so the null check below can smart-cast it before it is invoked.
    val tokenRefresher = tokenRefresher
    val json = json
    var response = execute(
        Request.Builder().url(owner.resolveUrl(path)).header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(payload.toRequestBody(mediaType)).build()
    )
    // Retry once with a refreshed token when the server rejects the current one.
    if (response.code == 401 && tokenRefresher != null) {
        response.close()
        val refreshed = tokenRefresher()
        response = execute(
            Request.Builder().url(owner.resolveUrl(path)).header("Authorization", "Bearer $refreshed")
                .header("Content-Type", "application/json")
                .post(payload.toRequestBody(mediaType)).build()
        )
    }
    // A missing body becomes an empty string, which still reaches validateHttp and then, if that
    // returns, fails the blank check.
    val bodyText = response.body?.string().orEmpty()
    response.close()
    validateHttp(response.code, accepted, bodyText)
    if (bodyText.isBlank()) throw SocialCaptionError.Transport
    return json.decodeFromString(bodyText)
}
