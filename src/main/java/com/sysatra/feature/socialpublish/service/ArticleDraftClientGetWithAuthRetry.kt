package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import kotlinx.serialization.serializer
import okhttp3.Request
import kotlin.text.Charsets

/**
 * GET with Bearer auth (only when the token is non-empty). On a 401 with a
 * token refresher and a non-empty token, the token is refreshed and the
 * request is retried once.
 */
internal suspend inline fun <reified T : Any> ArticleDraftClient.getWithAuthRetry(
    token: String,
    path: String,
): T {
    val buildRequest: (String) -> Request = { t ->
        val builder = Request.Builder().url(resolveUrl(path)).get()
        // An empty token sends no Authorization header and never triggers a refresh below.
        if (t.isNotEmpty()) builder.header("Authorization", bearer(t))
        builder.build()
    }
    val request = buildRequest(token)
    val (bytes, code) = execute(request)
    if (code == 401 && tokenRefresher != null && token.isNotEmpty()) {
        val fresh = tokenRefresher!!.invoke()
        val retry = buildRequest(fresh)
        // Only one retry: this response is validated and decoded and never retried again.
        val (b2, c2) = execute(retry)
        validateHttp(c2, b2)
        return decodeBody<T>(b2, retry.url.encodedPath)
    }
    validateHttp(code, bytes)
    return decodeBody<T>(bytes, request.url.encodedPath)
}

/**
 * Decodes `bytes` as `T`. On failure logs the start of the body and throws
 * [ArticleDraftError.Decoding].
 */
internal inline fun <reified T : Any> ArticleDraftClient.decodeBody(
    bytes: ByteArray,
    url: String,
): T {
    return try {
        // Looking the serializer up in the module lets contextual types registered there resolve
        // for T.
        json.decodeFromString(json.serializersModule.serializer<T>(), bytes.toString(Charsets.UTF_8))
    } catch (e: Exception) {
        val body = bytes.take(512).toByteArray().toString(Charsets.UTF_8)
        Log.e(
            "longform.api",
            "decode failed path=$url type=${T::class.simpleName} error=$e body=$body",
        )
        // A null exception message becomes an empty string.
        throw ArticleDraftError.Decoding(url, e.message ?: "")
    }
}
