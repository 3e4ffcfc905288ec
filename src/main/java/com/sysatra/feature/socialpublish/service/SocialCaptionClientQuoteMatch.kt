/*
 * Posts a quote-matching request and decodes the reply as QuoteMatchAPIResponse. It follows the
 * same send, single 401 retry, validate and decode sequence as the sibling POST helpers, with
 * client doing everything except URL resolution from clientForJson.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// POST 引文匹配请求，401 时刷新 token 重试一次
internal suspend fun quoteMatch(
    client: SocialCaptionClient, clientForJson: SocialCaptionClient,
    token: String, acceptedStatusCodes: Set<Int>,
    path: String, payload: String, mediaType: MediaType,
): QuoteMatchAPIResponse {
    var response = client.execute(
        Request.Builder().url(clientForJson.resolveUrl(path))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(payload.toRequestBody(mediaType)).build(),
    )
    // The first response is closed before retrying so its connection is released. The retry reuses
    // the same path and payload with the refreshed token.
    if (response.code == 401 && client.tokenRefresher != null) {
        response.close()
        val rt = client.tokenRefresher!!.invoke()
        response = client.execute(
            Request.Builder().url(clientForJson.resolveUrl(path))
                .header("Authorization", "Bearer $rt")
                .header("Content-Type", "application/json")
                .post(payload.toRequestBody(mediaType)).build(),
        )
    }
    val code = response.code; val body = response.body?.string().orEmpty()
    response.close(); client.validateHttp(code, acceptedStatusCodes, body)
    // A blank body after a passing status is reported as Transport.
    if (body.isBlank()) throw SocialCaptionError.Transport
    return client.json.decodeFromString(QuoteMatchAPIResponse.serializer(), body)
}
