/*
 * Fetches an ArticleDraftResponse with a GET and sends a bearer header only when a token is given.
 * On a 401 it refreshes the token and retries once. A decode failure is logged with the request
 * path and a body preview, then rethrown as ArticleDraftError.Decoding.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import okhttp3.Request

internal suspend fun ArticleDraftClient.fetchDraftPublicGet(
    token: String,
    path: String,
): ArticleDraftResponse {
    fun buildRequest(bearerToken: String): Request {
        val builder = Request.Builder()
            .url(resolveUrl(path))
            .get()
        // An empty token sends the request without credentials. Because the retry check also needs
        // a non-empty token, a 401 on such a request goes to validateHttp without a refresh.
        if (bearerToken.isNotEmpty()) {
            builder.header("Authorization", bearer(bearerToken))
        }
        return builder.build()
    }

    fun decode(bytes: ByteArray, request: Request): ArticleDraftResponse = try {
        json.decodeFromString<ArticleDraftResponse>(bytes.toString(Charsets.UTF_8))
    } catch (e: Exception) {
        val decodePath = request.url.encodedPath
        val preview = bytes.take(512).toByteArray().toString(Charsets.UTF_8)
        Log.e(
            "longform.api",
            "decode failed path=$decodePath type=${ArticleDraftResponse::class.simpleName} error=$e body=$preview",
        )
        // When the exception has no message, the error carries an empty string.
        throw ArticleDraftError.Decoding(decodePath, e.message ?: "")
    }

    val firstRequest = buildRequest(token)
    val (bytes, code) = execute(firstRequest)
    // On 401, refresh the token once and retry the request.
    if (code == 401 && tokenRefresher != null && token.isNotEmpty()) {
        // If the refresher returns an empty string, the retry is sent without an Authorization
        // header.
        val newToken = tokenRefresher!!.invoke()
        val retryRequest = buildRequest(newToken)
        val (retryBytes, retryCode) = execute(retryRequest)
        validateHttp(retryCode, retryBytes)
        return decode(retryBytes, retryRequest)
    }
    validateHttp(code, bytes)
    return decode(bytes, firstRequest)
}
