/*
 * Sends a JSON POST on the IO dispatcher and decodes the response into T. The token refresh
 * happens at most once: the same body is rebuilt into a second request with the fresh token. Only
 * the response that is kept passes through validateHttp and then decoding. On a decode failure,
 * the decoding error reports the path of the request whose body failed.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody

/**
 * 带 401 自动重试的 typed POST。
 *
 * 第一次 401 → 调 tokenRefresher 拿新 token → 用新 token 重做请求。
 * 解码失败时记录日志并抛出 ArticleDraftError.Decoding。
 */
internal suspend inline fun <reified T : Any> ArticleDraftClient.post(
    token: String,
    path: String,
    httpBody: RequestBody,
): T = withContext(Dispatchers.IO) {
    val req1 = Request.Builder()
        .url(resolveUrl(path))
        .post(httpBody)
        .header("Authorization", bearer(token))
        .header("Content-Type", "application/json")
        .build()
    val (data1, code1) = execute(req1)
    // An empty token skips the retry, so an unauthenticated 401 goes straight to validateHttp
    // below.
    if (code1 == 401 && tokenRefresher != null && token.isNotEmpty()) {
        val fresh = tokenRefresher!!.invoke()
        val req2 = Request.Builder()
            .url(resolveUrl(path))
            .post(httpBody)
            .header("Authorization", bearer(fresh))
            .header("Content-Type", "application/json")
            .build()
        val (d2, c2) = execute(req2)
        // The first 401 response is dropped here; only the retry's status and body count.
        validateHttp(c2, d2)
        return@withContext try {
            json.decodeFromString<T>(String(d2, Charsets.UTF_8))
        } catch (e: Exception) {
            val failedPath = req2.url.encodedPath
            // take(512) cuts bytes, not characters, so a multi-byte UTF-8 character split at the
            // cut decodes as a replacement character.
            val snippet = String(d2.take(512).toByteArray(), Charsets.UTF_8)
            Log.e(
                "longform.api",
                "decode failed path=$failedPath type=${T::class.simpleName} error=$e body=$snippet",
            )
            // A null exception message becomes an empty string.
            throw ArticleDraftError.Decoding(failedPath, e.message ?: "")
        }
    }
    validateHttp(code1, data1)
    try {
        json.decodeFromString<T>(String(data1, Charsets.UTF_8))
    } catch (e: Exception) {
        val failedPath = req1.url.encodedPath
        val snippet = String(data1.take(512).toByteArray(), Charsets.UTF_8)
        Log.e(
            "longform.api",
            "decode failed path=$failedPath type=${T::class.simpleName} error=$e body=$snippet",
        )
        throw ArticleDraftError.Decoding(failedPath, e.message ?: "")
    }
}
