/*
 * Posts a JSON body to a vision digest endpoint and decodes the reply as VisionDigestAPIResult,
 * using the same single refresh-on-401 retry as the caption POST.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SocialCaptionClient.postVisionDigest(
    token: String,
    body: String,
    path: String,
    acceptedStatusCodes: Set<Int>,
    mediaType: MediaType = "application/json".toMediaType(),
): VisionDigestAPIResult {
    val request = Request.Builder()
        .url(resolveUrl(path))
        .header("Authorization", "Bearer $token")
        .header("Content-Type", "application/json")
        .post(body.toRequestBody(mediaType))
        .build()
    var response = execute(request)
    // On 401, refresh the token once and resend the request.
    if (response.code == 401 && tokenRefresher != null) {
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
    // Example: the first call gets a 401 and the refreshed call gets a 200 with an empty body.
    // validateHttp sees 200 and "", and if it returns, the blank check throws Transport.
    val statusCode = response.code
    // The response body can be read only once, so its text is captured here and the response is
    // closed before validation.
    val bodyStr = response.body?.string().orEmpty()
    response.close()
    validateHttp(statusCode, acceptedStatusCodes, bodyStr)
    if (bodyStr.isBlank()) throw SocialCaptionError.Transport
    return json.decodeFromString<VisionDigestAPIResult>(bodyStr)
}
