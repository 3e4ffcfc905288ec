/*
 * Posts a JSON body to the path resolved by outer and decodes the reply as an
 * ArticleDraftResponse, refreshing the token and retrying once on a 401. The URL and Authorization
 * header come from outer, while sending, validation, the refresher and the JSON parser come from
 * client. The same RequestBody instance is posted on both attempts.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import okhttp3.Request
import okhttp3.RequestBody

suspend fun uploadImageCompletePost(
    token: String,
    outer: ArticleDraftClient,
    client: ArticleDraftClient,
    path: String,
    httpBody: RequestBody,
): ArticleDraftResponse {
    fun buildRequest(t: String): Request =
        Request.Builder()
            .url(outer.resolveUrl(path))
            .post(httpBody)
            .header("Authorization", outer.bearer(t))
            .header("Content-Type", "application/json")
            .build()

    fun ArticleDraftClient.decode(bs: ByteArray, request: Request): ArticleDraftResponse =
        try {
            client.json.decodeFromString(ArticleDraftResponse.serializer(), String(bs))
        } catch (e: Exception) {
            val path = request.url.encodedPath
            // The logged preview is capped at the first 512 bytes of the reply, and the thrown
            // Decoding error carries the request path.
            val body = String(bs.take(512).toByteArray())
            Log.e("longform.api", "decode failed path=$path type=ArticleDraftResponse error=$e body=$body")
            throw ArticleDraftError.Decoding(path, e.message ?: "")
        }

    val req = buildRequest(token)
    val (bytes, code) = client.execute(req)
    // A retry needs a 401, a configured refresher and a non-empty original token.
    return if (code == 401 && client.tokenRefresher != null && token.isNotEmpty()) {
        val freshToken = client.tokenRefresher!!.invoke()
        val retry = buildRequest(freshToken)
        val (retryBytes, retryCode) = client.execute(retry)
        client.validateHttp(retryCode, retryBytes)
        client.decode(retryBytes, retry)
    } else {
        client.validateHttp(code, bytes)
        client.decode(bytes, req)
    }
}
