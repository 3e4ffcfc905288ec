/*
 * Calls a REST API for a user's style personas over OkHttp and turns the JSON into DTOs with
 * kotlinx.serialization. Each public method picks a path and its accepted status codes, then hands
 * off to a verb helper that builds a bearer-authorized request and runs it on the IO dispatcher.
 * On a 401 the sending helpers close the first response, ask tokenRefresher for a new token and
 * send once more. validateHttp then turns any unaccepted status into a StylePersonaAPIError,
 * reading a persona limit out of 403 bodies.
 */
package com.sysatra.feature.socialpublish.service

import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 风格人格集 HTTP API 客户端。
 */
@Singleton
class StylePersonaRemoteAPI @Inject constructor(
    okHttpClient: OkHttpClient,
) {
    /**
     * When set, it is called at most once per request, after a 401, and its result becomes the
     * bearer token for the single retry. When null, the 401 reaches validateHttp and is thrown as
     * Unauthorized.
     */
    var tokenRefresher: (suspend () -> String)? = null

    /**
     * A JVM system property overrides the default base URL. resolveUrl trims slashes, so the value
     * works with or without a trailing slash.
     */
    private val baseUrl = System.getProperty("sysatra.persona.baseUrl") ?: "https://api.app-backend.example/v1/"

    /**
     * Unknown response keys are skipped. Invalid values for fields that have defaults fall back to
     * the default. Null properties are left out when encoding.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * Derived from the injected client with 15 s connect, read and write timeouts, plus a 30 s cap
     * on each whole call.
     */
    internal val client: OkHttpClient = okHttpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /** GET /v1/me/personas */
    suspend fun list(token: String): List<StylePersonaDTO> {
        // Only the personas list from the response envelope reaches the caller.
        val response = get<PersonaListResponse>("me/personas", token)
        return response.personas
    }

    /** POST /v1/me/personas */
    suspend fun create(request: CreatePersonaRequest, token: String): StylePersonaDTO =
        post<StylePersonaDTO, CreatePersonaRequest>("me/personas", request, token, setOf(200, 201))

    /** PUT /v1/me/personas/{id} */
    suspend fun update(
        request: CreatePersonaRequest,
        personaId: String,
        token: String,
    ): StylePersonaDTO = put<StylePersonaDTO, CreatePersonaRequest>(
        "me/personas/$personaId", request, token, setOf(200)
    )

    /** DELETE /v1/me/personas/{id} */
    suspend fun delete(personaId: String, token: String) {
        // Both 200 and 204 count as success. Any body is read only for error mapping.
        sendDelete("me/personas/$personaId", token, setOf(200, 204))
    }

    /** PUT /v1/me/personas/sync */
    suspend fun sync(request: SyncPersonasRequest, token: String): List<StylePersonaDTO> {
        // The whole request goes out in one PUT, and the server's resulting persona list is
        // returned.
        val response = put<PersonaListResponse, SyncPersonasRequest>(
            "me/personas/sync", request, token, setOf(200)
        )
        return response.personas
    }

    // ── HTTP 便捷方法 ──────────────────────────────────────────────

    private suspend inline fun <reified T> get(path: String, accessToken: String): T =
        sendWithAuthRetry(accessToken, setOf(200)) { token ->
            Request.Builder().url(resolveUrl(path)).header("Authorization", "Bearer $token").get().build()
        }

    /**
     * The body is serialized once, outside the lambda, so a retry resends the same JSON string. A
     * fresh RequestBody is built on each attempt.
     */
    private suspend inline fun <reified T, reified B> post(
        path: String, body: B, accessToken: String,
        accepted: Set<Int> = setOf(200),
    ): T {
        val jsonBody = json.encodeToString(body)
        val mediaType = "application/json".toMediaType()
        return sendWithAuthRetry(accessToken, accepted) { token ->
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $token")
                .post(jsonBody.toRequestBody(mediaType))
                .build()
        }
    }

    /**
     * Mirrors post but uses the PUT verb.
     */
    private suspend inline fun <reified T, reified B> put(
        path: String, body: B, accessToken: String,
        accepted: Set<Int> = setOf(200),
    ): T {
        val jsonBody = json.encodeToString(body)
        val mediaType = "application/json".toMediaType()
        return sendWithAuthRetry(accessToken, accepted) { token ->
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $token")
                .put(jsonBody.toRequestBody(mediaType))
                .build()
        }
    }

    /**
     * Follows the same one-retry-on-401 flow as sendWithAuthRetry but decodes nothing, so an empty
     * body is not an error here.
     */
    private suspend fun sendDelete(path: String, accessToken: String, accepted: Set<Int> = setOf(200, 204)) {
        withContext(Dispatchers.IO) {
            var response = client.newCall(
                Request.Builder().url(resolveUrl(path)).header("Authorization", "Bearer $accessToken").delete().build()
            ).execute()
            if (response.code == 401) {
                tokenRefresher?.let { refresher ->
                    response.close()
                    val newToken = refresher()
                    response = client.newCall(
                        Request.Builder().url(resolveUrl(path)).header("Authorization", "Bearer $newToken").delete().build()
                    ).execute()
                }
            }
            val code = response.code
            // The body is read before close because validateHttp needs it for the 403 limit check.
            val body = response.body?.string().orEmpty()
            response.close()
            validateHttp(code, body, accepted)
        }
    }

    /**
     * 发送请求，遇到 401 时刷新令牌并重试一次。
     */
    private suspend inline fun <reified T> sendWithAuthRetry(
        accessToken: String,
        accepted: Set<Int>,
        crossinline makeRequest: (String) -> Request,
    ): T = withContext(Dispatchers.IO) {
        // makeRequest runs again with the refreshed token, so each attempt gets its own Request.
        var response = client.newCall(makeRequest(accessToken)).execute()
        if (response.code == 401) {
            tokenRefresher?.let { refresher ->
                response.close()
                val newToken = refresher()
                response = client.newCall(makeRequest(newToken)).execute()
            }
        }
        // Decoding happens inside the IO context, since reading the body is blocking I/O.
        decode<T>(response, accepted)
    }

    private inline fun <reified T> decode(response: Response, accepted: Set<Int>): T {
        val statusCode = response.code
        val body = response.body?.string().orEmpty()
        response.close()
        validateHttp(statusCode, body, accepted)
        // An accepted status with a blank body, such as an empty 201, becomes Transport rather
        // than a serialization error.
        if (body.isBlank()) throw StylePersonaAPIError.Transport
        return json.decodeFromString(body)
    }

    /**
     * Example: a 403 with body {"max_personas_per_user": 5} throws PersonaLimitExceeded(5). A 403
     * without that field, or a 500, throws Http with the code.
     */
    internal fun validateHttp(statusCode: Int, body: String, accepted: Set<Int>) {
        if (statusCode in accepted) return
        when (statusCode) {
            401 -> throw StylePersonaAPIError.Unauthorized
            403 -> {
                val maxPersonas = extractMaxPersonas(body)
                if (maxPersonas != null) {
                    throw StylePersonaAPIError.PersonaLimitExceeded(maxPersonas)
                }
                throw StylePersonaAPIError.Http(statusCode)
            }
            else -> throw StylePersonaAPIError.Http(statusCode)
        }
    }

    /**
     * A parse failure, a body that is not an object, or a missing or non-integer field all yield
     * null through runCatching.
     */
    private fun extractMaxPersonas(body: String): Int? {
        return runCatching {
            val element = json.parseToJsonElement(body)
            val map = element.jsonObject
            map["max_personas_per_user"]?.jsonPrimitive?.intOrNull
        }.getOrNull()
    }

    /**
     * Example: a base ending in "v1/" and the path "/me/personas" become ".../v1/me/personas",
     * joined with exactly one slash.
     */
    internal fun resolveUrl(path: String): String {
        return baseUrl.trimEnd('/') + "/" + path.trimStart('/')
    }
}
