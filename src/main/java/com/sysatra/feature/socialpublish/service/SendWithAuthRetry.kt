/*
 * Sends a request built from a token and decodes its JSON body into T, retrying once with a
 * refreshed token on a 401 reply. The factory is called again for the retry, so it must build
 * headers from the token it is given.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import okhttp3.Request

internal suspend inline fun <reified T> ArticleDraftClient.sendWithAuthRetry(
    token: String,
    makeRequest: (String) -> Request,
): T {
    val req = makeRequest(token)
    val (bytes, code) = execute(req)
    // Only one retry happens; a second 401 goes straight to validateHttp. An empty token never
    // triggers a refresh.
    val finalBytes = if (code == 401 && tokenRefresher != null && token.isNotEmpty()) {
        val freshToken = tokenRefresher!!.invoke()
        val retry = makeRequest(freshToken)
        val (retryBytes, retryCode) = execute(retry)
        validateHttp(retryCode, retryBytes)
        return decodeResponse(retryBytes, retry)
    } else {
        validateHttp(code, bytes)
        bytes
    }
    return decodeResponse(finalBytes, req)
}

internal inline fun <reified T> ArticleDraftClient.decodeResponse(bs: ByteArray, request: Request): T =
    try {
        json.decodeFromString<T>(String(bs))
    } catch (e: Exception) {
        val path = request.url.encodedPath
        val body = String(bs.take(512).toByteArray())
        Log.e("longform.api", "decode failed path=$path type=${T::class.simpleName} error=$e body=$body")
        throw ArticleDraftError.Decoding(path, e.message ?: "")
    }
