/*
 * Fetches a draft list with a GET request and decodes the JSON reply into
 * ArticleDraftClient.DraftListResponse. URL building and the bearer header come from outer, while
 * execute, validateHttp, json and tokenRefresher come from the receiver. A 401 on a request that
 * carried a token leads to one refresh and one retry, and the retry's outcome is final.
 * validateHttp sees each status before decoding. Decode failures are logged with a body preview
 * and rethrown as ArticleDraftError.Decoding.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun ArticleDraftClient.fetchDraftList(
    outer: ArticleDraftClient,
    token: String,
    path: String,
): ArticleDraftClient.DraftListResponse {
    val request = Request.Builder().url(outer.resolveUrl(path)).get().apply {
        // An empty token sends no Authorization header, and it also keeps the refresh branch below
        // from running.
        if (token.isNotEmpty()) header("Authorization", outer.bearer(token))
    }.build()

    val (body, code) = this.execute(request)
    if (code == 401 && this.tokenRefresher != null && token.isNotEmpty()) {
        // Refresh the token once and repeat the request with it.
        val fresh = this.tokenRefresher!!.invoke()
        val retry = Request.Builder().url(outer.resolveUrl(path)).get().apply {
            // If the refresher returns an empty string, the retry goes out with no credentials at
            // all.
            if (fresh.isNotEmpty()) header("Authorization", outer.bearer(fresh))
        }.build()
        val (retryBody, retryCode) = this.execute(retry)
        // There is no second refresh, so a repeated 401 goes straight to validateHttp.
        this.validateHttp(retryCode, retryBody)
        try {
            return this.json.decodeFromString<ArticleDraftClient.DraftListResponse>(String(retryBody, Charsets.UTF_8))
        } catch (e: Exception) {
            val failedPath = retry.url.encodedPath
            // Only the first 512 bytes reach the log, and a cut inside a multi-byte character
            // decodes as a replacement character.
            val preview = String(retryBody.take(512).toByteArray(), Charsets.UTF_8)
            Log.e(
                "longform.api",
                "decode failed path=$failedPath type=${ArticleDraftClient.DraftListResponse::class.simpleName} error=$e body=$preview",
            )
            throw ArticleDraftError.Decoding(failedPath, e.message ?: "")
        }
    }
    this.validateHttp(code, body)
    try {
        return this.json.decodeFromString<ArticleDraftClient.DraftListResponse>(String(body, Charsets.UTF_8))
    } catch (e: Exception) {
        val failedPath = request.url.encodedPath
        val preview = String(body.take(512).toByteArray(), Charsets.UTF_8)
        Log.e(
            "longform.api",
            "decode failed path=$failedPath type=${ArticleDraftClient.DraftListResponse::class.simpleName} error=$e body=$preview",
        )
        throw ArticleDraftError.Decoding(failedPath, e.message ?: "")
    }
}
