/*
 * Posts a JSON string with a bearer token and decodes the reply as CaptionV2APIResult. A 401
 * triggers one retry with a refreshed token, and the body is kept as a String so a fresh
 * RequestBody can be built for the resend. The final status and text go through validateHttp
 * before a blank reply raises Transport.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SocialCaptionClient.postCaptionV2(
    token: String,
    body: String,
    path: String,
    acceptedStatusCodes: Set<Int>,
    mediaType: MediaType = "application/json".toMediaType(),
): CaptionV2APIResult {
    val request = Request.Builder()
        .url(resolveUrl(path))
        .header("Authorization", "Bearer $token")
        .header("Content-Type", "application/json")
        .post(body.toRequestBody(mediaType))
        .build()
    var response = execute(request)
    // On 401, refresh the token once and resend the request.
    if (response.code == 401 && tokenRefresher != null) {
        // Closing the rejected response first releases its connection before the second call. A
        // second 401 is not retried and goes on to validateHttp.
        response.close()
        val retryToken = tokenRefresher!!.invoke()
        response = execute(
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $retryToken")
                .header("Content-Type", "application/json")
                .post(body.toRequestBody(mediaType))
                .build(),
        )
    }
    val statusCode = response.code
    val responseBodyString = response.body?.string().orEmpty()
    response.close()

    validateHttp(statusCode, acceptedStatusCodes, responseBodyString)
    if (responseBodyString.isBlank()) throw SocialCaptionError.Transport
    return json.decodeFromString<CaptionV2APIResult>(responseBodyString)
}
