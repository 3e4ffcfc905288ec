/*
 * Posts a vision-facts recovery request and decodes the answer into VisionFactsRecoverResult.
 * client sends both attempts and holds the optional tokenRefresher and the Json instance, while
 * clientForJson is used only to resolve path into a URL.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POST 恢复视觉事实请求，401 时刷新 token 重试一次
 */
internal suspend fun recoverVisionFacts(
    client: SocialCaptionClient, clientForJson: SocialCaptionClient,
    token: String, acceptedStatusCodes: Set<Int>,
    path: String, payload: String, mediaType: MediaType,
): VisionFactsRecoverResult {
    var response = client.execute(
        Request.Builder().url(clientForJson.resolveUrl(path))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(payload.toRequestBody(mediaType))
            .build(),
    )
    // Without a refresher, a 401 skips the retry and reaches validateHttp directly; with one,
    // exactly one more request is sent.
    if (response.code == 401 && client.tokenRefresher != null) {
        response.close()
        val refreshed = client.tokenRefresher!!.invoke()
        response = client.execute(
            Request.Builder().url(clientForJson.resolveUrl(path))
                .header("Authorization", "Bearer $refreshed")
                .header("Content-Type", "application/json")
                .post(payload.toRequestBody(mediaType))
                .build(),
        )
    }
    val code = response.code
    // Reading the body consumes it, so the code and body are captured before close, and the status
    // is validated together with the body text.
    val body = response.body?.string().orEmpty()
    response.close()
    client.validateHttp(code, acceptedStatusCodes, body)
    if (body.isBlank()) throw SocialCaptionError.Transport
    return client.json.decodeFromString(VisionFactsRecoverResult.serializer(), body)
}
