/*
 * Creates an article draft from an album by POSTing the JSON httpBody to the resolved path and
 * decoding a CreateArticleDraftFromAlbumResponse. The receiver builds the URL and bearer value,
 * while inlineClient executes, runs validateHttp, refreshes tokens and decodes. A 401 on a call
 * with a non-empty token and a non-null tokenRefresher leads to exactly one retry with the fresh
 * token.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.CreateArticleDraftFromAlbumResponse
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody

internal suspend fun ArticleDraftClient.createFromAlbumPost(
    token: String,
    inlineClient: ArticleDraftClient,
    path: String,
    httpBody: RequestBody,
): CreateArticleDraftFromAlbumResponse {
    val request = Request.Builder().url(resolveUrl(path)).post(httpBody)
        .header("Authorization", bearer(token)).header("Content-Type", "application/json").build()
    val (data, code) = inlineClient.execute(request)
    // Both this branch and the code after it end in a return or a throw. If the retry also gets
    // 401, it goes straight to validateHttp without another refresh.
    if (code == 401 && inlineClient.tokenRefresher != null && token.isNotEmpty()) {
        val fresh = inlineClient.tokenRefresher!!.invoke()
        val retry = Request.Builder().url(resolveUrl(path)).post(httpBody)
            .header("Authorization", bearer(fresh)).header("Content-Type", "application/json").build()
        val (d2, c2) = inlineClient.execute(retry)
        inlineClient.validateHttp(c2, d2)
        try {
            return inlineClient.json.decodeFromString<CreateArticleDraftFromAlbumResponse>(String(d2, Charsets.UTF_8))
        } catch (e: Exception) {
            val failedPath = retry.url.encodedPath
            val bodySnippet = String(d2.take(512).toByteArray(), Charsets.UTF_8)
            Log.e(
                "longform.api",
                "decode failed path=" + failedPath + " type=" + CreateArticleDraftFromAlbumResponse::class.simpleName +
                    " error=" + e + " body=" + bodySnippet
            )
            throw ArticleDraftError.Decoding(failedPath, e.message ?: "")
        }
    }
    inlineClient.validateHttp(code, data)
    try {
        return inlineClient.json.decodeFromString<CreateArticleDraftFromAlbumResponse>(String(data, Charsets.UTF_8))
    } catch (e: Exception) {
        // The path reported is that of the first request, since this code only runs when no retry
        // happened.
        val failedPath = request.url.encodedPath
        val bodySnippet = String(data.take(512).toByteArray(), Charsets.UTF_8)
        Log.e(
            "longform.api",
            "decode failed path=" + failedPath + " type=" + CreateArticleDraftFromAlbumResponse::class.simpleName +
                " error=" + e + " body=" + bodySnippet
        )
        // A null exception message yields an empty detail string.
        throw ArticleDraftError.Decoding(failedPath, e.message ?: "")
    }
}
