/*
 * Posts a JSON body to the path resolved by outer and decodes the reply as an
 * ArticleImageUploadInitResponse, with one token refresh and retry on a 401. The flow matches
 * uploadImageCompletePost and differs only in the response type it decodes.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleImageUploadInitResponse
import okhttp3.Request
import okhttp3.RequestBody

suspend fun uploadImageInitPost(
    token: String,
    outer: ArticleDraftClient,
    client: ArticleDraftClient,
    path: String,
    httpBody: RequestBody,
): ArticleImageUploadInitResponse {
    // Called once per attempt so that the retry carries the refreshed token in its bearer header,
    // while the URL and body stay the same.
    fun buildRequest(t: String): Request =
        Request.Builder()
            .url(outer.resolveUrl(path))
            .post(httpBody)
            .header("Authorization", outer.bearer(t))
            .header("Content-Type", "application/json")
            .build()

    fun ArticleDraftClient.decode(bs: ByteArray, request: Request): ArticleImageUploadInitResponse =
        try {
            client.json.decodeFromString(ArticleImageUploadInitResponse.serializer(), String(bs))
        } catch (e: Exception) {
            val path = request.url.encodedPath
            val body = String(bs.take(512).toByteArray())
            Log.e("longform.api", "decode failed path=$path type=ArticleImageUploadInitResponse error=$e body=$body")
            throw ArticleDraftError.Decoding(path, e.message ?: "")
        }

    val req = buildRequest(token)
    val (bytes, code) = client.execute(req)
    // Without a refresher, or with an empty token, a 401 is handed to validateHttp like any other
    // status code.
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
