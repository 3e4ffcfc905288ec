/*
 * Fetches a LongformBillingPreview with a GET to the resolved path and decodes the JSON reply. The
 * receiver supplies resolveUrl and bearer. inlineClient sends the request, holds the optional
 * tokenRefresher, runs validateHttp on status and body, and owns the Json decoder. A 401 on a call
 * made with a non-empty token triggers one refresh and one retry, and then only the retry's reply
 * is validated and decoded.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.LongformBillingPreview
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend fun ArticleDraftClient.billingPreviewGet(
    token: String,
    inlineClient: ArticleDraftClient,
    path: String,
): LongformBillingPreview {
    val request = Request.Builder().url(resolveUrl(path)).get().apply {
        // An empty token sends no Authorization header, and the 401 check below then skips the
        // refresh, so anonymous calls are never retried.
        if (token.isNotEmpty()) header("Authorization", bearer(token))
    }.build()
    val (data, code) = inlineClient.execute(request)
    // The retry branch ends in a return or a throw, so the first reply is never decoded once a
    // refresh has run. A second 401 gets no further refresh.
    if (code == 401 && inlineClient.tokenRefresher != null && token.isNotEmpty()) {
        val fresh = inlineClient.tokenRefresher!!.invoke()
        val retry = Request.Builder().url(resolveUrl(path)).get().apply {
            if (fresh.isNotEmpty()) header("Authorization", bearer(fresh))
        }.build()
        val (d2, c2) = inlineClient.execute(retry)
        inlineClient.validateHttp(c2, d2)
        try {
            return inlineClient.json.decodeFromString<LongformBillingPreview>(String(d2, Charsets.UTF_8))
        } catch (e: Exception) {
            val failedPath = retry.url.encodedPath
            val bodySnippet = String(d2.take(512).toByteArray(), Charsets.UTF_8)
            Log.e(
                "longform.api",
                "decode failed path=" + failedPath + " type=" + LongformBillingPreview::class.simpleName +
                    " error=" + e + " body=" + bodySnippet
            )
            throw ArticleDraftError.Decoding(failedPath, e.message ?: "")
        }
    }
    inlineClient.validateHttp(code, data)
    try {
        return inlineClient.json.decodeFromString<LongformBillingPreview>(String(data, Charsets.UTF_8))
    } catch (e: Exception) {
        val failedPath = request.url.encodedPath
        val bodySnippet = String(data.take(512).toByteArray(), Charsets.UTF_8)
        Log.e(
            "longform.api",
            "decode failed path=" + failedPath + " type=" + LongformBillingPreview::class.simpleName +
                " error=" + e + " body=" + bodySnippet
        )
        // A null exception message becomes an empty detail string in the Decoding error.
        throw ArticleDraftError.Decoding(failedPath, e.message ?: "")
    }
}
