/*
 * Posts a JSON body to a resolved path and decodes the reply into a ForkArticleDraftResponse. A
 * 401 triggers one token refresh and a single retry with the same body. Decode failures are logged
 * with a 512-byte body preview and rethrown as ArticleDraftError.Decoding.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ForkArticleDraftResponse
import okhttp3.Request
import okhttp3.RequestBody

internal suspend fun ArticleDraftClient.forkPlatformPost(
    token: String,
    path: String,
    httpBody: RequestBody,
): ForkArticleDraftResponse {
    // The Authorization header is always set here, even for an empty token, unlike the GET in
    // FetchDraftPublicGet.
    fun buildRequest(bearerToken: String): Request =
        Request.Builder()
            .url(resolveUrl(path))
            .post(httpBody)
            .header("Authorization", bearer(bearerToken))
            .header("Content-Type", "application/json")
            .build()

    fun decode(bytes: ByteArray, request: Request): ForkArticleDraftResponse = try {
        json.decodeFromString<ForkArticleDraftResponse>(bytes.toString(Charsets.UTF_8))
    } catch (e: Exception) {
        val decodePath = request.url.encodedPath
        val preview = bytes.take(512).toByteArray().toString(Charsets.UTF_8)
        Log.e(
            "longform.api",
            "decode failed path=$decodePath type=${ForkArticleDraftResponse::class.simpleName} error=$e body=$preview",
        )
        // An exception without a message gives an empty error message.
        throw ArticleDraftError.Decoding(decodePath, e.message ?: "")
    }

    val firstRequest = buildRequest(token)
    val (bytes, code) = execute(firstRequest)
    // On 401, refresh the token once and retry the request.
    if (code == 401 && tokenRefresher != null && token.isNotEmpty()) {
        // The retry's status is checked once, and a repeated 401 is not refreshed again.
        val newToken = tokenRefresher!!.invoke()
        val retryRequest = buildRequest(newToken)
        val (retryBytes, retryCode) = execute(retryRequest)
        validateHttp(retryCode, retryBytes)
        return decode(retryBytes, retryRequest)
    }
    validateHttp(code, bytes)
    return decode(bytes, firstRequest)
}
