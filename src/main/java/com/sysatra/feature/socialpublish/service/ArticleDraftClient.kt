/*
 * Wraps an HTTP JSON API for long-form article drafts. Each public method builds a relative path
 * and passes it, with an optional body, to the generic post or get helpers. Those helpers encode
 * with the shared json instance, run the call on Dispatchers.IO through sendWithAuthRetry, check
 * the status with validateHttp and decode the reply with decodeResponse. A 401 triggers at most
 * one retry, using a token from tokenRefresher if one is set, and non-success statuses become
 * ArticleDraftError cases.
 */
package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftListSegment
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.ArticleImageUploadCompleteRequest
import com.sysatra.feature.socialpublish.domain.ArticleImageUploadInitRequest
import com.sysatra.feature.socialpublish.domain.ArticleImageUploadInitResponse
import com.sysatra.feature.socialpublish.domain.CreateArticleDraftFromAlbumRequest
import com.sysatra.feature.socialpublish.domain.CreateArticleDraftFromAlbumResponse
import com.sysatra.feature.socialpublish.domain.CreateArticleDraftRequest
import com.sysatra.feature.socialpublish.domain.ForkArticleDraftRequest
import com.sysatra.feature.socialpublish.domain.ForkArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformBillingPreview
import com.sysatra.feature.socialpublish.domain.LongformGenerateRequest
import com.sysatra.feature.socialpublish.domain.LongformGenerateResponse
import com.sysatra.feature.socialpublish.domain.LongformGroupingExtractRequest
import com.sysatra.feature.socialpublish.domain.LongformGroupingExtractResponse
import com.sysatra.feature.socialpublish.domain.LongformLocalDraftID
import com.sysatra.feature.socialpublish.domain.PatchArticleDraftRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds one tuned OkHttpClient, one Json configuration and the mutable tokenRefresher, all shared
 * by every request this instance sends.
 */
@Singleton
class ArticleDraftClient @Inject constructor(
    okHttpClient: OkHttpClient,
) {
    /**
     * Set from outside after construction. While it is null, a 401 is never retried. When set, it
     * is invoked once for each 401 first response, and the token it returns is used only for that
     * single retry.
     */
    var tokenRefresher: (suspend () -> String)? = null

    /**
     * Read once per instance; a trailing slash is optional because resolveUrl trims it.
     */
    private val baseUrl: String = System.getProperty("sysatra.article.baseUrl") ?: "https://api.app.example/v1/"
    /**
     * ignoreUnknownKeys lets replies carry fields the models lack. coerceInputValues replaces
     * nulls or unknown enum values with property defaults. explicitNulls = false leaves null
     * fields out when encoding and reads missing fields as null when decoding.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }
    /**
     * newBuilder keeps the injected client's connection pool and interceptors but overrides the
     * timeouts. callTimeout bounds one newCall, so an auth retry gets its own 360-second budget.
     */
    private val client: OkHttpClient = okHttpClient.newBuilder()
        .connectTimeout(300, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .callTimeout(360, TimeUnit.SECONDS)
        .build()

    // POST /social/article-drafts — 创建云端长文草稿。
    suspend fun createDraft(
        body: CreateArticleDraftRequest,
        token: String,
    ): ArticleDraftResponse =
        post("social/article-drafts", body, token)

    // POST /social/longform-grouping — 服务端分组抽取。
    suspend fun extractGrouping(
        body: LongformGroupingExtractRequest,
        token: String,
    ): LongformGroupingExtractResponse =
        post("social/longform-grouping", body, token)

    /**
     * Same authenticated POST path as the other draft calls, including the one-time 401 retry.
     */
    suspend fun createFromAlbum(
        body: CreateArticleDraftFromAlbumRequest,
        token: String,
    ): CreateArticleDraftFromAlbumResponse =
        post("social/article-drafts/from-album", body, token)

    // GET /v1/public/article-drafts/{draftId} — 公开草稿读取。
    // 本地 draft token 不应走到网络层，此处只记录警告，请求照常发出。
    suspend fun fetchDraftPublic(draftToken: String): ArticleDraftResponse {
        // Only the first 20 characters are logged. The check never blocks the request.
        if (LongformLocalDraftID.isLocal(draftToken)) {
            Log.w(TAG, "network fetchDraftPublic called with local token=${draftToken.take(20)}")
        }
        // The empty auth token still produces an Authorization header, and a 401 here still
        // invokes tokenRefresher and retries.
        return get("public/article-drafts/$draftToken", authToken = "")
    }

    // GET /v1/social/article-drafts?segment=... — 草稿列表，可按 segment 过滤。
    suspend fun listDrafts(
        authToken: String,
        segment: ArticleDraftListSegment? = null,
    ): List<ArticleDraftListItem> {
        // queryValue is inserted into the path as-is, with no extra encoding.
        val path = if (segment != null) "social/article-drafts?segment=${segment.queryValue}" else "social/article-drafts"
        // Only the drafts array of the response is returned.
        return get<DraftListResponse>(path, authToken).drafts
    }

    // POST /v1/public/article-drafts/{id}/mark-published — 草稿发布后标记 Published。
    suspend fun markPublished(draftToken: String): ArticleDraftResponse =
        post("public/article-drafts/$draftToken/mark-published", body = EmptyBody, authToken = "")

    // DELETE /v1/social/article-drafts/{token}
    suspend fun deleteDraft(draftToken: String, authToken: String) {
        // Nothing is decoded, so an empty 204 reply counts as success. Failures surface only
        // through validateHttp.
        sendDeleteWithAuthRetry(authToken) {
            Request.Builder()
                .url(resolveUrl("social/article-drafts/$draftToken"))
                .delete()
                .header("Authorization", bearer(it))
                .build()
        }
    }

    /**
     * Returns the server's cost preview for the draft. When targetTextLength is null, the query is
     * left out.
     */
    suspend fun billingPreview(
        draftToken: String,
        authToken: String,
        targetTextLength: Int?,
    ): LongformBillingPreview {
        // Example: token "abc" and length 500 give
        // "social/article-drafts/abc/billing-preview?target_text_length=500".
        val path = buildString {
            append("social/article-drafts/")
            append(draftToken)
            append("/billing-preview")
            if (targetTextLength != null) append("?target_text_length=").append(targetTextLength)
        }
        return get(path, authToken)
    }

    /**
     * Posts the upload description for the draft's image and returns the server's upload setup.
     */
    suspend fun uploadImageInit(
        draftToken: String,
        body: ArticleImageUploadInitRequest,
        token: String,
    ): ArticleImageUploadInitResponse =
        post("social/article-drafts/$draftToken/images/upload-init", body, token)

    /**
     * Reports a finished upload and returns the updated draft.
     */
    suspend fun uploadImageComplete(
        draftToken: String,
        body: ArticleImageUploadCompleteRequest,
        token: String,
    ): ArticleDraftResponse =
        post("social/article-drafts/$draftToken/images/upload-complete", body, token)

    /**
     * Starts generation for the draft with the given request. Authentication and 401 handling are
     * the same as for the other POSTs.
     */
    suspend fun generate(
        draftToken: String,
        body: LongformGenerateRequest,
        token: String,
    ): LongformGenerateResponse =
        post("social/article-drafts/$draftToken/generate", body, token)

    // PATCH /v1/public/article-drafts/{id} — 无 token 公开编辑。
    // revision 走 If-Match 乐观锁，409 → RevisionConflict。
    suspend fun patchDraftPublic(
        draftToken: String,
        body: PatchArticleDraftRequest,
        revision: ULong,
    ): ArticleDraftResponse = withContext(Dispatchers.IO) {
        // This call skips sendWithAuthRetry and sets no Authorization header, so a 401 becomes
        // Unauthorized without any refresh.
        val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA)
        val request = Request.Builder()
            .url(resolveUrl("public/article-drafts/$draftToken"))
            .patch(requestBody)
            .header("Content-Type", "application/json")
            .header("If-Match", revision.toString())
            .build()
        // A 409 from a stale revision turns into RevisionConflict inside validateHttp before any
        // decoding.
        val (data, statusCode) = execute(request)
        validateHttp(statusCode, data)
        decodeResponse<ArticleDraftResponse>(request, data)
    }

    // POST /v1/social/article-drafts/{id}/fork-platform
    suspend fun forkPlatform(
        draftToken: String,
        body: ForkArticleDraftRequest,
        token: String,
    ): ForkArticleDraftResponse =
        post("social/article-drafts/$draftToken/fork-platform", body, token)

    /**
     * Both type parameters are reified so that the body type B can be encoded and the reply type T
     * decoded without passing serializers explicitly.
     */
    private suspend inline fun <reified T, reified B> post(
        path: String,
        body: B,
        authToken: String,
    ): T {
        // Encoded once, outside the lambda, so the first attempt and the retry send the same body
        // bytes.
        val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA)
        return sendWithAuthRetry(authToken) {
            Request.Builder()
                .url(resolveUrl(path))
                .post(requestBody)
                .header("Authorization", bearer(it))
                .build()
        }
    }

    /**
     * No method is set on the builder, so OkHttp sends a GET.
     */
    private suspend inline fun <reified T> get(path: String, authToken: String): T =
        sendWithAuthRetry(authToken) {
            Request.Builder()
                .url(resolveUrl(path))
                .header("Authorization", bearer(it))
                .build()
        }

    // listDrafts 响应的传输层外壳（仅此用途，故内嵌此处）。
    @Serializable
    internal data class DraftListResponse(val drafts: List<ArticleDraftListItem>)

    // 空 body 端点（mark-published）用一个 object 占位。
    @Serializable
    private object EmptyBody

    // 401 时通过 tokenRefresher 换取新 token 并重试一次。
    private suspend inline fun <reified T> sendWithAuthRetry(
        authToken: String,
        crossinline makeRequest: (String) -> Request,
    ): T =
        withContext(Dispatchers.IO) {
            // request is reassigned on retry so that decode errors report the path of the request
            // that was actually answered.
            var request = makeRequest(authToken)
            var (data, statusCode) = execute(request)
            // A second 401 is not retried again; it falls through to validateHttp as Unauthorized.
            // If the refresher is missing or returns null, the first 401 is kept.
            if (statusCode == 401) {
                val refreshedToken = tokenRefresher?.invoke()
                if (refreshedToken != null) {
                    request = makeRequest(refreshedToken)
                    val retried = execute(request)
                    data = retried.first
                    statusCode = retried.second
                }
            }
            // Status is checked before decoding, so error bodies are never parsed as T.
            validateHttp(statusCode, data)
            decodeResponse<T>(request, data)
        }

    /**
     * Same retry rule as sendWithAuthRetry. It is not inline because no reified reply type is
     * needed.
     */
    private suspend fun sendDeleteWithAuthRetry(authToken: String, makeRequest: (String) -> Request) {
        withContext(Dispatchers.IO) {
            var (data, statusCode) = execute(makeRequest(authToken))
            if (statusCode == 401) {
                val refreshedToken = tokenRefresher?.invoke()
                if (refreshedToken != null) {
                    val retried = execute(makeRequest(refreshedToken))
                    data = retried.first
                    statusCode = retried.second
                }
            }
            validateHttp(statusCode, data)
        }
    }

    /**
     * Blocking call, run only inside withContext(Dispatchers.IO) by the callers above.
     * IOExceptions propagate unchanged and are not mapped to ArticleDraftError. use closes the
     * response, and a missing body becomes an empty array.
     */
    internal fun execute(request: Request): Pair<ByteArray, Int> {
        return client.newCall(request).execute().use { response ->
            val body = response.body?.bytes() ?: ByteArray(0)
            body to response.code
        }
    }

    /**
     * An empty body, such as one from a 204, fails here when T is a class with required fields.
     */
    private inline fun <reified T> decodeResponse(request: Request, data: ByteArray): T =
        try {
            // The bytes are read as UTF-8 and decoded into T with the shared json settings.
            json.decodeFromString<T>(data.toString(Charsets.UTF_8))
        } catch (error: Exception) {
            // Only the first 512 bytes of the body are logged; cutting a multi-byte character
            // there yields a replacement character.
            Log.e(
                TAG,
                "decode failed path=${request.url.encodedPath} type=${T::class.simpleName} " +
                    "error=$error body=${data.take(512).toByteArray().toString(Charsets.UTF_8)}",
            )
            // Any decoding exception is rethrown as Decoding with the request path and the
            // message, or an empty string when there is none.
            throw ArticleDraftError.Decoding(
                request.url.encodedPath,
                error.message ?: "",
            )
        }

    /**
     * Success is limited to 200, 201 and 204, so any other 2xx, such as 202, becomes Http. For
     * example, both 402 and 429 map to InsufficientCredits.
     */
    internal fun validateHttp(statusCode: Int, data: ByteArray) {
        if (statusCode !in SUCCESS_CODES) {
            when (statusCode) {
                401 -> throw ArticleDraftError.Unauthorized
                402, 429 -> throw ArticleDraftError.InsufficientCredits
                409 -> throw ArticleDraftError.RevisionConflict
                else -> throw ArticleDraftError.Http(
                    statusCode,
                    runCatching { data.toString(Charsets.UTF_8) }.getOrNull(),
                )
            }
        }
    }

    /**
     * Exactly one slash joins the two parts: a base ending in "v1/" and the path "/social/x" give
     * "…v1/social/x".
     */
    internal fun resolveUrl(path: String): String {
        val normalizedBase = baseUrl.trimEnd('/')
        val normalizedPath = path.trimStart('/')
        return "$normalizedBase/$normalizedPath"
    }

    /**
     * Formats the token for the Authorization header; an empty token yields "Bearer " with nothing
     * after it.
     */
    internal fun bearer(authToken: String): String = "Bearer $authToken"

    private companion object {
        const val TAG = "longform.api"
        /**
         * Checked by validateHttp for every response.
         */
        val SUCCESS_CODES = setOf(200, 201, 204)
        /**
         * Content type attached to every encoded request body.
         */
        val JSON_MEDIA = "application/json".toMediaType()
    }
}
