/*
 * Sends a JSON POST for a style persona sample and decodes the reply as
 * StylePersonaSampleResponse. clientForJson only resolves the URL, while client sends the request,
 * refreshes the token, checks the status and decodes the body.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// POST 风格样本请求，401 时刷新 token 重试一次
internal suspend fun postSample(
    client: SocialCaptionClient, clientForJson: SocialCaptionClient,
    token: String, acceptedStatusCodes: Set<Int>,
    path: String, payload: String, mediaType: MediaType,
): StylePersonaSampleResponse {
    var response = client.execute(
        Request.Builder().url(clientForJson.resolveUrl(path))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(payload.toRequestBody(mediaType)).build(),
    )
    // Only one retry is made. The first response is closed to free its connection, and a second
    // 401 goes on to validateHttp.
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
    // The body must be read before close. A missing body becomes an empty string, which the blank
    // check then turns into Transport.
    val code = response.code; val body = response.body?.string().orEmpty()
    response.close(); client.validateHttp(code, acceptedStatusCodes, body)
    if (body.isBlank()) throw SocialCaptionError.Transport
    return client.json.decodeFromString(StylePersonaSampleResponse.serializer(), body)
}
