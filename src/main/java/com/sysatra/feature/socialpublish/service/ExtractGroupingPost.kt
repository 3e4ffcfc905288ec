/*
 * Sends a JSON POST to a path resolved by the client and decodes the reply into a
 * LongformGroupingExtractResponse. On a 401 it refreshes the token and retries once. The same
 * httpBody is reused for both attempts. A decode failure is logged with a truncated body and
 * rethrown as ArticleDraftError.Decoding.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.LongformGroupingExtractResponse
import okhttp3.Request
import okhttp3.RequestBody

internal suspend fun ArticleDraftClient.extractGroupingPost(
    token: String,
    path: String,
    httpBody: RequestBody,
): LongformGroupingExtractResponse {
    // A new request is built for each attempt, so the retry carries the refreshed token while the
    // URL and body stay the same.
    fun buildRequest(bearerToken: String): Request =
        Request.Builder()
            .url(resolveUrl(path))
            .post(httpBody)
            .header("Authorization", bearer(bearerToken))
            .header("Content-Type", "application/json")
            .build()

    fun decode(bytes: ByteArray, request: Request): LongformGroupingExtractResponse = try {
        json.decodeFromString<LongformGroupingExtractResponse>(bytes.toString(Charsets.UTF_8))
    } catch (e: Exception) {
        val decodePath = request.url.encodedPath
        // Only the first 512 bytes are logged, and a multi-byte character cut at that boundary
        // decodes as a replacement character rather than failing.
        val preview = bytes.take(512).toByteArray().toString(Charsets.UTF_8)
        Log.e(
            "longform.api",
            "decode failed path=$decodePath type=${LongformGroupingExtractResponse::class.simpleName} error=$e body=$preview",
        )
        throw ArticleDraftError.Decoding(decodePath, e.message ?: "")
    }

    val firstRequest = buildRequest(token)
    val (bytes, code) = execute(firstRequest)
    // On 401, refresh the token once and retry the request.
    if (code == 401 && tokenRefresher != null && token.isNotEmpty()) {
        // This branch is skipped when the caller passed an empty token or no refresher is set. The
        // retry's result is validated and decoded directly, so a second 401 is not retried.
        val newToken = tokenRefresher!!.invoke()
        val retryRequest = buildRequest(newToken)
        val (retryBytes, retryCode) = execute(retryRequest)
        validateHttp(retryCode, retryBytes)
        return decode(retryBytes, retryRequest)
    }
    validateHttp(code, bytes)
    return decode(bytes, firstRequest)
}
