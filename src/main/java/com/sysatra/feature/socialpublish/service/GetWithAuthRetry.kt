/*
 * Sends an authenticated GET, retries once with a refreshed token after a 401, checks the final
 * status through validateHttp and decodes the JSON body into T, with reified T letting
 * decodeFromString pick the serializer inline.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.Request

internal suspend inline fun <reified T> SocialCaptionClient.getWithAuthRetry(
    token: String,
    path: String,
    acceptedStatusCodes: Set<Int>,
): T {
    val builder = Request.Builder()
        .url(resolveUrl(path))
        .header("Authorization", "Bearer $token")
    var response = execute(builder.get().build())

    // On 401, refresh the token once and resend the request.
    if (response.code == 401 && tokenRefresher != null) {
        response.close()
        val retryToken = tokenRefresher!!.invoke()
        response = execute(
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $retryToken")
                .get()
                .build(),
        )
    }

    val statusCode = response.code
    // A null body becomes an empty string, so an accepted status with no body reaches the
    // SocialCaptionError.Transport throw below.
    val bodyStr = response.body?.string().orEmpty()
    response.close()
    validateHttp(statusCode, acceptedStatusCodes, bodyStr)
    if (bodyStr.isBlank()) throw SocialCaptionError.Transport
    return json.decodeFromString<T>(bodyStr)
}
