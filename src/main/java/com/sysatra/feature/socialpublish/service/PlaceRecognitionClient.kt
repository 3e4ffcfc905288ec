/*
 * Calls one backend path, photos/place-recognition, in three ways: GET looks up a stored result by
 * image hash, POST asks for recognition from a JSON body, and DELETE removes a result by hash.
 * Each method builds its request inside a lambda passed to send. send runs the call on the IO
 * dispatcher and returns the status code and body text. On a 401 with tokenRefresher set, it
 * rebuilds the request with a fresh token and sends it once more. Each caller then maps the
 * status: lookup returns null on 404, and any unexpected code throws PlaceRecognitionHttpException
 * with the response text.
 */
package com.sysatra.feature.socialpublish.service

import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp client for the backend place-recognition endpoint.
 * On 401, replays once with a token from [tokenRefresher] when it is set.
 */
@Singleton
class PlaceRecognitionClient
  @Inject
  constructor(
    okHttpClient: OkHttpClient,
  ) {
    // Assigned after construction. When it is null, a 401 goes straight to the caller's status
    // check. The refreshed token is used only for the replayed request and is not kept.
    var tokenRefresher: (suspend () -> String)? = null

    private val json =
      Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
      }

    // Built from the injected client, so it shares that client's connection pool and interceptors.
    // Each phase may take up to 200 seconds, and the whole call is capped at 240.
    private val client: OkHttpClient =
      okHttpClient.newBuilder()
        .connectTimeout(200, TimeUnit.SECONDS)
        .readTimeout(200, TimeUnit.SECONDS)
        .writeTimeout(200, TimeUnit.SECONDS)
        .callTimeout(240, TimeUnit.SECONDS)
        .build()

    suspend fun lookup(
      imageSha256: String,
      token: String,
    ): PlaceRecognitionResult? {
      val url =
        resolveUrl("photos/place-recognition")
          .newBuilder()
          .addQueryParameter("image_sha256", imageSha256)
          .build()
      val (code, body) =
        send(token) { auth ->
          Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $auth")
            .header("X-SysaTra-Bound-Authorization", "1")
            .get()
            .build()
        }
      return when (code) {
        // A 200 with an empty body throws from decodeResult instead of returning null.
        200 -> decodeResult(body)
        404 -> null
        else -> throw PlaceRecognitionHttpException(code, body)
      }
    }

    suspend fun recognize(
      body: PlaceRecognitionRequestBody,
      token: String,
    ): PlaceRecognitionResult {
      val bodyJson = json.encodeToString(PlaceRecognitionRequestBody.serializer(), body)
      val (code, responseBody) =
        send(token) { auth ->
          Request.Builder()
            .url(resolveUrl("photos/place-recognition"))
            .header("Authorization", "Bearer $auth")
            .header("X-SysaTra-Bound-Authorization", "1")
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()
        }
      if (code != 200) {
        throw PlaceRecognitionHttpException(code, responseBody)
      }
      return decodeResult(responseBody)
    }

    suspend fun delete(
      imageSha256: String,
      token: String,
    ) {
      val url =
        resolveUrl("photos/place-recognition")
          .newBuilder()
          .addQueryParameter("image_sha256", imageSha256)
          .build()
      val (code, body) =
        send(token) { auth ->
          Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $auth")
            .header("X-SysaTra-Bound-Authorization", "1")
            .delete()
            .build()
        }
      // Both 200 and 204 count as success, and the response text is ignored.
      if (code != 200 && code != 204) {
        throw PlaceRecognitionHttpException(code, body)
      }
    }

    private fun decodeResult(body: String): PlaceRecognitionResult {
      // An empty success body is reported as an exception that carries status 200.
      if (body.isBlank()) {
        throw PlaceRecognitionHttpException(200, body)
      }
      return json.decodeFromString<PlaceRecognitionResult>(body)
    }

    private suspend fun send(
      token: String,
      make: (String) -> Request,
    ): Pair<Int, String> =
      withContext(Dispatchers.IO) {
        var http = client.newCall(make(token)).execute()
        if (http.code == 401 && tokenRefresher != null) {
          // The first response is closed before the replay so its connection is released. If the
          // refresher throws, that exception leaves send.
          http.close()
          http = client.newCall(make(tokenRefresher!!())).execute()
        }
        val code = http.code
        // A missing body becomes an empty string, which decodeResult rejects on a 200.
        val text = http.body?.string().orEmpty()
        http.close()
        Pair(code, text)
      }

    private fun resolveUrl(path: String): okhttp3.HttpUrl {
      // A system property can override the base. Trimming the slash from the end of the base and
      // the start of the path leaves exactly one separator between them. toHttpUrl throws if the
      // result is not a valid URL.
      val base = (System.getProperty("sysatra.places.baseUrl") ?: "https://api.photos.example/v1/").trimEnd('/')
      return "$base/${path.trimStart('/')}".toHttpUrl()
    }
  }
