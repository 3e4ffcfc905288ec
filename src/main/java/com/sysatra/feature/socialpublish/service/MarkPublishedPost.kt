/*
 * Sends a POST with a JSON body to mark a draft as published and decodes the reply into
 * ArticleDraftResponse. It follows the same path as fetchDraftList: resolve the URL through outer,
 * execute, retry once after a refresh on a 401, validate the status, then decode. A decode error
 * is logged and turned into ArticleDraftError.Decoding.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody

internal suspend fun ArticleDraftClient.postMarkPublished(
    outer: ArticleDraftClient,
    token: String,
    path: String,
    httpBody: RequestBody,
): ArticleDraftResponse {
    val request = Request.Builder()
        .url(outer.resolveUrl(path))
        .post(httpBody)
        .header("Authorization", outer.bearer(token))
        .header("Content-Type", "application/json")
        .build()

    val (body, code) = this.execute(request)
    if (code == 401 && this.tokenRefresher != null && token.isNotEmpty()) {
        // Refresh the token once and repeat the request with it.
        val fresh = this.tokenRefresher!!.invoke()
        val retry = Request.Builder()
            .url(outer.resolveUrl(path))
            .post(httpBody)
            .header("Authorization", outer.bearer(fresh))
            .header("Content-Type", "application/json")
            .build()
        val (retryBody, retryCode) = this.execute(retry)
        // A failure on the retry is final, because no further refresh is attempted.
        this.validateHttp(retryCode, retryBody)
        try {
            return this.json.decodeFromString<ArticleDraftResponse>(String(retryBody, Charsets.UTF_8))
        } catch (e: Exception) {
            val failedPath = retry.url.encodedPath
            val preview = String(retryBody.take(512).toByteArray(), Charsets.UTF_8)
            Log.e(
                "longform.api",
                "decode failed path=$failedPath type=${ArticleDraftResponse::class.simpleName} error=$e body=$preview",
            )
            throw ArticleDraftError.Decoding(failedPath, e.message ?: "")
        }
    }
    this.validateHttp(code, body)
    try {
        return this.json.decodeFromString<ArticleDraftResponse>(String(body, Charsets.UTF_8))
    } catch (e: Exception) {
        val failedPath = request.url.encodedPath
        // The preview is capped at 512 bytes of the raw reply, which keeps a long error payload
        // from flooding the log.
        val preview = String(body.take(512).toByteArray(), Charsets.UTF_8)
        Log.e(
            "longform.api",
            "decode failed path=$failedPath type=${ArticleDraftResponse::class.simpleName} error=$e body=$preview",
        )
        throw ArticleDraftError.Decoding(failedPath, e.message ?: "")
    }
}
