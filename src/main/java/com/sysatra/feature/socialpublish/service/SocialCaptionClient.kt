/*
 * Exposes a remote caption and job service as suspend methods that each send one HTTP call and
 * return a decoded JSON result. Every public method goes through get, post or sendDelete, which
 * attach a bearer token and run the blocking OkHttp call on the IO dispatcher. If the server
 * answers 401 and tokenRefresher is set, the request is rebuilt with the refreshed token and sent
 * once more. validateHttp then turns unaccepted statuses into SocialCaptionError values. The job
 * methods are meant to be used in order: create returns an id, then polling every three seconds
 * runs until a terminal status.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.CloudLLMRequest
import com.sysatra.feature.socialpublish.memoir.domain.CharacterSketchRequest
import com.sysatra.feature.socialpublish.memoir.domain.CharacterSketchResponse
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Builds its own client from the injected OkHttpClient through newBuilder, so it shares that
 * client's connection pool and interceptors but uses longer timeouts.
 */
@Singleton
class SocialCaptionClient @Inject constructor(
    okHttpClient: OkHttpClient
) {
    /**
     * A base URL with or without a trailing slash works, because resolveUrl normalises the slash
     * when it joins the path.
     */
    private val baseUrl = System.getProperty("sysatra.caption.baseUrl") ?: "https://api.caption-service.example/v1/"
    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding. coerceInputValues
     * replaces a null or unknown enum value with the property default. explicitNulls = false
     * leaves null properties out of request bodies.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }
    /**
     * Each phase may take up to 200 seconds, and callTimeout caps the whole call, including
     * redirects, at 240 seconds.
     */
    private val client = okHttpClient.newBuilder()
        .connectTimeout(200, TimeUnit.SECONDS)
        .readTimeout(200, TimeUnit.SECONDS)
        .writeTimeout(200, TimeUnit.SECONDS)
        .callTimeout(240, TimeUnit.SECONDS)
        .build()

    /**
     * When this is null, a 401 is not retried and surfaces as SocialCaptionError.Unauthorized.
     * When it is set, it is invoked at most once per request.
     */
    var tokenRefresher: (suspend () -> String)? = null

    suspend fun fetchQuota(token: String): Int {
        return fetchQuotaSnapshot(token).creditsRemaining
    }

    suspend fun generate(request: CloudLLMRequest, token: String): CaptionAPIResult {
        return post("social/caption", request, token)
    }

    suspend fun generateV2(request: CaptionV2APIRequest, token: String): CaptionV2APIResult {
        return post("social/caption/v2", request, token)
    }

    suspend fun generateVisionDigest(request: VisionDigestAPIRequest, token: String): VisionDigestAPIResult {
        return post("social/vision-digest", request, token)
    }

    suspend fun fetchQuotaSnapshot(token: String): QuotaAPIResult {
        return get("social/caption/quota", token)
    }

    /**
     * Both 200 and 202 count as success, and only the jobId of the decoded response is kept.
     */
    suspend fun createCaptionJob(request: CaptionJobCreateRequest, token: String): String {
        return post<CaptionJobCreateResponse, CaptionJobCreateRequest>("social/caption-jobs", request, token, setOf(200, 202)).jobId
    }

    suspend fun fetchCaptionJob(jobId: String, token: String): CaptionJobPollResult {
        return get("social/caption-jobs/$jobId", token)
    }

    suspend fun retryCaptionJob(jobId: String, token: String) {
        // The body must still be non-blank JSON to pass the blank check in sendWithAuthRetry, but
        // its content is discarded.
        post<JsonObject?, EmptyJsonBody>("social/caption-jobs/$jobId/retry", EmptyJsonBody, token, setOf(200, 202))
    }

    suspend fun deleteCaptionJob(jobId: String, token: String) {
        sendDelete("social/caption-jobs/$jobId", token, setOf(200, 204))
    }

    suspend fun pollCaptionJobUntilTerminal(
        jobId: String,
        token: String,
        onUpdate: ((CaptionJobPollResult) -> Unit)? = null
    ): CaptionJobPollResult {
        // The loop has no attempt limit. It ends only on a terminal status, on a thrown error, or
        // when the coroutine is cancelled during delay. Statuses are compared as exact lowercase
        // strings.
        while (true) {
            val result = fetchCaptionJob(jobId, token)
            onUpdate?.invoke(result)
            if (result.status == "succeeded" || result.status == "failed" || result.status == "deleted") {
                return result
            }
            // At a 3-second interval, a job that finishes after 10 seconds is fetched about four
            // or five times, and onUpdate sees each result.
            delay(3_000)
        }
    }

    suspend fun adoptQuoteMatch(quoteId: String, token: String) {
        post<JsonObject?, QuoteMatchAdoptRequest>("social/quote-match/adopt", QuoteMatchAdoptRequest(quoteId), token)
    }

    suspend fun createLongformJob(request: LongformJobCreateRequest, token: String): String {
        return post<LongformJobCreateResponse, LongformJobCreateRequest>("social/longform-jobs", request, token, setOf(200, 202)).jobId
    }

    suspend fun fetchLongformJob(jobId: String, token: String): LongformJobPollResult {
        return get("social/longform-jobs/$jobId", token)
    }

    suspend fun signalLongformJobAssetsReady(jobId: String, token: String) {
        post<JsonObject?, EmptyJsonBody>("social/longform-jobs/$jobId/assets-ready", EmptyJsonBody, token, setOf(200, 202))
    }

    suspend fun deleteLongformJob(jobId: String, token: String) {
        sendDelete("social/longform-jobs/$jobId", token, setOf(200, 204))
    }

    suspend fun pollLongformJobUntilTerminal(
        jobId: String,
        token: String,
        onUpdate: ((LongformJobPollResult) -> Unit)? = null
    ): LongformJobPollResult {
        // Uses the same terminal statuses and 3-second interval as the caption job loop.
        while (true) {
            val result = fetchLongformJob(jobId, token)
            onUpdate?.invoke(result)
            if (result.status == "succeeded" || result.status == "failed" || result.status == "deleted") {
                return result
            }
            delay(3_000)
        }
    }

    // A 404 means there is no active job.
    suspend fun fetchActiveLongformJobIfPresent(token: String): LongformJobPollResult? {
        // Only an Http error with status 404 becomes null. A 401 is raised as Unauthorized, not
        // Http, so it propagates along with every other status.
        return try {
            get<LongformJobPollResult>("social/longform-jobs/active", token)
        } catch (error: SocialCaptionError.Http) {
            if (error.statusCode == 404) null else throw error
        }
    }

    suspend fun recoverVisionFacts(request: VisionFactsRecoverRequest, token: String): VisionFactsRecoverResult {
        return post("social/vision-facts/recover", request, token)
    }

    suspend fun quoteMatch(request: QuoteMatchAPIRequest, token: String): QuoteMatchAPIResponse {
        return post("social/quote-match", request, token)
    }

    suspend fun postSample(request: StylePersonaSampleRequest, token: String): StylePersonaSampleResponse {
        return post("social/style-persona/sample", request, token)
    }

    suspend fun generateCharacterSketch(request: CharacterSketchRequest, token: String): CharacterSketchResponse {
        return post("social/memoir/sketch", request, token)
    }

    suspend fun fetchMemoirFirstGenerationStatus(token: String): MemoirFirstGenerationStatusResponse {
        return get("social/memoir/status", token)
    }

    /**
     * The function is inline so that T stays reified for decodeFromString. The request is built in
     * a lambda so that a retry after a 401 carries the refreshed token.
     */
    private suspend inline fun <reified T> get(path: String, token: String, accepted: Set<Int> = setOf(200)): T {
        return sendWithAuthRetry(token, accepted) { currentToken ->
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $currentToken")
                .get()
                .build()
        }
    }

    private suspend inline fun <reified T, reified B> post(path: String, body: B, token: String, accepted: Set<Int> = setOf(200)): T {
        // The body is serialised once before any send, so a retried request reuses the same JSON
        // string with a fresh RequestBody.
        val bodyJson = json.encodeToString(body)
        val mediaType = "application/json".toMediaType()
        return sendWithAuthRetry(token, accepted) { currentToken ->
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", "Bearer $currentToken")
                .post(bodyJson.toRequestBody(mediaType))
                .build()
        }
    }

    /**
     * Shares the one-shot 401 retry of sendWithAuthRetry but decodes nothing. The body is read
     * only so that a 409 can pass it to JobConflict.
     */
    private suspend fun sendDelete(path: String, token: String, accepted: Set<Int> = setOf(200, 204)) {
        withContext(Dispatchers.IO) {
            fun make(currentToken: String): Request {
                return Request.Builder()
                    .url(resolveUrl(path))
                    .header("Authorization", "Bearer $currentToken")
                    .delete()
                    .build()
            }

            var response = execute(make(token))
            if (response.code == 401 && tokenRefresher != null) {
                response.close()
                val currentToken = tokenRefresher!!.invoke()
                response = execute(make(currentToken))
            }
            val statusCode = response.code
            // The body has to be read into a string before close, because a closed response body
            // can no longer be read.
            val body = response.body?.string().orEmpty()
            response.close()
            validateHttp(statusCode, accepted, body)
        }
    }

    // On a 401 the token is refreshed once and the request is sent again.
    private suspend inline fun <reified T> sendWithAuthRetry(
        token: String,
        accepted: Set<Int>,
        crossinline makeRequest: (String) -> Request
    ): T {
        // execute blocks the thread, so the whole exchange, including any token refresh, runs on
        // Dispatchers.IO.
        return withContext(Dispatchers.IO) {
            var response = execute(makeRequest(token))
            if (response.code == 401 && tokenRefresher != null) {
                // The first response is closed before the second send so that its connection is
                // released.
                response.close()
                val currentToken = tokenRefresher!!.invoke()
                response = execute(makeRequest(currentToken))
            }
            val statusCode = response.code
            val body = response.body?.string().orEmpty()
            response.close()
            // Status is checked before emptiness, so an error status raises its typed error even
            // when its body is blank. An accepted status with a blank body raises Transport.
            validateHttp(statusCode, accepted, body)
            if (body.isBlank()) {
                throw SocialCaptionError.Transport
            }
            json.decodeFromString(body)
        }
    }

    /**
     * This is a synchronous OkHttp call. Network failures surface as IOException and are not
     * mapped to SocialCaptionError here.
     */
    internal fun execute(request: Request): Response {
        return client.newCall(request).execute()
    }

    private inline fun <reified T> decode(response: Response, accepted: Set<Int>): T {
        val statusCode = response.code
        val body = response.body?.string().orEmpty()
        response.close()
        validateHttp(statusCode, accepted, body)
        if (body.isBlank()) {
            throw SocialCaptionError.Transport
        }
        return json.decodeFromString(body)
    }

    /**
     * Accepted statuses return first, then specific codes are mapped. For example, 409 becomes
     * JobConflict carrying the response text, 429 becomes RateLimited, and 500 becomes Http(500).
     */
    internal fun validateHttp(statusCode: Int, accepted: Set<Int> = setOf(200), body: String = "") {
        if (statusCode in accepted) return
        if (statusCode == 401) {
            throw SocialCaptionError.Unauthorized
        }
        if (statusCode == 409) {
            throw SocialCaptionError.JobConflict(body)
        }
        if (statusCode == 429) {
            throw SocialCaptionError.RateLimited
        }
        throw SocialCaptionError.Http(statusCode)
    }

    internal fun resolveUrl(path: String) = baseUrl.trimEnd('/') + "/" + path.trimStart('/')

}
