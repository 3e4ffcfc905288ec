/*
 * Creates an article draft by POSTing a JSON body to the resolved path and decoding an
 * ArticleDraftResponse. URLs and bearer values come from the receiver. Sending, validateHttp, the
 * optional tokenRefresher and the Json decoder come from inlineClient. On a 401 with a non-empty
 * token, the client refreshes once and resends the same httpBody, and only that retry's reply is
 * validated and decoded.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody

internal suspend fun ArticleDraftClient.createDraftPost(
    token: String,
    inlineClient: ArticleDraftClient,
    path: String,
    httpBody: RequestBody,
): ArticleDraftResponse {
    val request = Request.Builder().url(resolveUrl(path)).post(httpBody)
        .header("Authorization", bearer(token)).header("Content-Type", "application/json").build()
    val (data, code) = inlineClient.execute(request)
    if (code == 401 && inlineClient.tokenRefresher != null && token.isNotEmpty()) {
        val fresh = inlineClient.tokenRefresher!!.invoke()
        val retry = Request.Builder().url(resolveUrl(path)).post(httpBody)
            .header("Authorization", bearer(fresh)).header("Content-Type", "application/json").build()
        val (d2, c2) = inlineClient.execute(retry)
        inlineClient.validateHttp(c2, d2)
        try {
            return inlineClient.json.decodeFromString<ArticleDraftResponse>(String(d2, Charsets.UTF_8))
        } catch (e: Exception) {
            val failedPath = retry.url.encodedPath
            val bodySnippet = String(d2.take(512).toByteArray(), Charsets.UTF_8)
            Log.e(
                "longform.api",
                "decode failed path=" + failedPath + " type=" + ArticleDraftResponse::class.simpleName +
                    " error=" + e + " body=" + bodySnippet
            )
            throw ArticleDraftError.Decoding(failedPath, e.message ?: "")
        }
    }
    inlineClient.validateHttp(code, data)
    try {
        return inlineClient.json.decodeFromString<ArticleDraftResponse>(String(data, Charsets.UTF_8))
    } catch (e: Exception) {
        val failedPath = request.url.encodedPath
        // Decode failures log at most the first 512 body bytes, so a 2000-byte reply is cut to
        // 512. They are then rethrown as ArticleDraftError.Decoding carrying this request's
        // encoded path.
        val bodySnippet = String(data.take(512).toByteArray(), Charsets.UTF_8)
        Log.e(
            "longform.api",
            "decode failed path=" + failedPath + " type=" + ArticleDraftResponse::class.simpleName +
                " error=" + e + " body=" + bodySnippet
        )
        throw ArticleDraftError.Decoding(failedPath, e.message ?: "")
    }
}
