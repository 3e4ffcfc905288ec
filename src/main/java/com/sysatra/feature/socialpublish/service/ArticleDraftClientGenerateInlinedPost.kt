/*
 * Sends an authenticated JSON POST and decodes the reply as a LongformGenerateResponse. A local
 * builder lets the same path and body be sent again with a refreshed token. validateHttp checks
 * the status before decoding, and any decode failure is logged and thrown as
 * ArticleDraftError.Decoding.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.LongformGenerateResponse
import okhttp3.Request
import okhttp3.RequestBody
import kotlin.text.Charsets

internal suspend fun ArticleDraftClient.generateInlinedPost(
    token: String,
    path: String,
    httpBody: RequestBody,
): LongformGenerateResponse {
    // The Authorization header is added even when the token is empty.
    fun buildRequest(t: String): Request = Request.Builder()
        .url(resolveUrl(path))
        .post(httpBody)
        .header("Authorization", bearer(t))
        .header("Content-Type", "application/json")
        .build()
    val request = buildRequest(token)
    val (bytes, code) = execute(request)
    // A 401 with a refresher and a token gets one retry with a refreshed token.
    if (code == 401 && tokenRefresher != null && token.isNotEmpty()) {
        val fresh = tokenRefresher!!.invoke()
        val retry = buildRequest(fresh)
        val (b2, c2) = execute(retry)
        // Only the retry's status counts, and a second 401 is not retried again.
        validateHttp(c2, b2)
        return decodeLongform(b2, retry.url.encodedPath)
    }
    validateHttp(code, bytes)
    return decodeLongform(bytes, request.url.encodedPath)
}

private fun ArticleDraftClient.decodeLongform(bytes: ByteArray, url: String): LongformGenerateResponse =
    try {
        json.decodeFromString(LongformGenerateResponse.serializer(), bytes.toString(Charsets.UTF_8))
    } catch (e: Exception) {
        // Logs at most 512 bytes, which may split a multi-byte UTF-8 character.
        val body = bytes.take(512).toByteArray().toString(Charsets.UTF_8)
        Log.e("longform.api", "decode failed path=$url type=${LongformGenerateResponse::class.simpleName} error=$e body=$body")
        throw ArticleDraftError.Decoding(url, e.message ?: "")
    }
