/*
 * This is the generic form of the per-endpoint POST helpers: one Bearer-authenticated JSON
 * request, one retry with a refreshed token on 401, then status validation and decoding. Because
 * the function is inline with a reified T, each call site picks the decoder, so T must be
 * decodable by client.json.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 异步HTTP POST请求（带Bearer认证和401自动重试）
 *
 * 使用 inline reified 类型参数，调用方显式指定返回类型
 * client 负责发送、校验和解析，clientForJson 负责解析请求地址
 */
internal suspend inline fun <reified T> postWithAuthRetry(
    client: SocialCaptionClient,
    clientForJson: SocialCaptionClient,
    token: String,
    acceptedStatusCodes: Set<Int>,
    path: String,
    payload: String,
    mediaType: MediaType,
): T {
    var response = client.execute(
        Request.Builder()
            .url(clientForJson.resolveUrl(path))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(payload.toRequestBody(mediaType))
            .build()
    )

    // The refreshed token is used only for this retry; the caller's token is left as it was. A
    // repeated 401 is not retried again.
    if (response.code == 401 && client.tokenRefresher != null) {
        response.close()
        val refreshed = client.tokenRefresher!!.invoke()
        response = client.execute(
            Request.Builder()
                .url(clientForJson.resolveUrl(path))
                .header("Authorization", "Bearer $refreshed")
                .header("Content-Type", "application/json")
                .post(payload.toRequestBody(mediaType))
                .build()
        )
    }

    val code = response.code
    val body = response.body?.string().orEmpty()
    response.close()
    client.validateHttp(code, acceptedStatusCodes, body)
    // This check runs after validateHttp. An accepted status with an empty or whitespace-only
    // body, such as an accepted 204, ends as Transport rather than a decode error.
    if (body.isBlank()) throw SocialCaptionError.Transport
    return client.json.decodeFromString<T>(body)
}
