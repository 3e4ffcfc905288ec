/*
 * Uploads encrypted blobs and downloads, decrypts and acknowledges them, all over blocking OkHttp
 * calls to a JSON API plus presigned storage URLs. An upload runs in a fixed order: upload-init
 * returns the mode, URLs, part sizing and a skip flag; the ciphertext is then PUT whole or in
 * numbered parts; and upload-complete reports keys, crypto metadata and ETags. A download first
 * trades a download token for a URL, then fetches the ciphertext and decrypts it with metadata
 * supplied by the caller. Every API URL is built by apiUrl, and every failed HTTP status becomes a
 * BlobUploadException that carries the status code.
 */
package com.sysatra.core.network

import com.sysatra.core.model.AckOriginalDownloadBody
import com.sysatra.core.model.BlobDownloadRedeemBody
import com.sysatra.core.model.BlobDownloadRedeemResponse
import com.sysatra.core.model.BlobUploadCompleteRequest
import com.sysatra.core.model.BlobUploadInitRequest
import com.sysatra.core.model.BlobUploadInitResponse
import com.sysatra.core.model.BlobUploadPartETagDto
import com.sysatra.core.model.BlobUploadPartRequest
import com.sysatra.core.model.BlobUploadPartResponse
import com.sysatra.core.model.BlobUploadPaths
import com.sysatra.core.model.ShareUploadFingerprintDto
import java.io.IOException
import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 加密 Blob 上传：upload-init → PUT OSS / 分片 PUT → upload-complete。
 */
@Singleton
class BlobUploadClient @Inject constructor(
    private val okHttpClient: OkHttpClient,
) {
    /**
     * One shared codec: unknown response fields are ignored, and null properties are left out of
     * request bodies instead of being sent as JSON null.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }

    /**
     * Returns the init response's fingerprintId on each successful path (skipped, single or
     * multipart), which may itself be null. Non-2xx responses surface as BlobUploadException, and
     * transport errors surface as IOException from OkHttp.
     */
    suspend fun uploadEncryptedBlob(
        initPath: String,
        completePath: String,
        encryptedPackage: EncryptedBlobPackage,
        token: String,
        fingerprint: ShareUploadFingerprintDto? = null,
        durationMs: Long? = null,
    ): String? {
        // The real ciphertext length is sent so that the init response can describe the upload
        // that follows.
        val initPayload =
            requestUploadInit(
                requestPath = initPath,
                token = token,
                ciphertextSize = encryptedPackage.ciphertext.size,
            )
        // When the server flags the blob as already stored, neither the PUT nor upload-complete is
        // sent.
        if (initPayload.shouldSkipPut) {
            return initPayload.fingerprintId
        }
        val ossEtag =
            when (initPayload.uploadMode ?: "single") {
                "multipart" -> {
                    uploadMultipart(initPath, completePath, token, initPayload, encryptedPackage, fingerprint, durationMs)
                    // This returns from the whole function, so the single-mode upload-complete
                    // below runs only for the else branch.
                    return initPayload.fingerprintId
                }
                else -> {
                    val uploadUrl = initPayload.uploadUrl ?: throw BlobUploadException("missing upload_url")
                    uploadWholeFile(encryptedPackage.ciphertext, uploadUrl, initPayload.headers)
                }
            }
        requestUploadComplete(
            completePath,
            token,
            initPayload,
            encryptedPackage,
            uploadMode = "single",
            ossEtag = ossEtag.takeIf { it.isNotBlank() },
            fingerprint = fingerprint,
            durationMs = durationMs,
        )
        return initPayload.fingerprintId
    }

    /**
     * Makes a real upload-init call with the placeholder size and reports only its skip flag;
     * nothing is uploaded.
     */
    suspend fun probeShareUploadAlreadyPresent(initPath: String, token: String): Boolean =
        probeShareUploadInit(initPath, token).shouldSkipPut

    suspend fun probeShareUploadInit(initPath: String, token: String): BlobUploadInitResponse =
        requestUploadInit(
            requestPath = initPath,
            token = token,
            ciphertextSize = SHARE_UPLOAD_PROBE_CIPHERTEXT_BYTES,
        )

    /**
     * Exchanges a download token for a direct download URL through media/blob-download.
     */
    fun redeemDownloadUrl(downloadToken: String, authToken: String): String {
        val url = apiUrl("media/blob-download")
        val body =
            json.encodeToString(BlobDownloadRedeemBody(downloadToken)).toRequestBody(JSON_MEDIA)
        val request =
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", bearer(authToken))
                .header("Content-Type", "application/json")
                .build()
        okHttpClient.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            // Checked before isSuccessful so that a 429 with this marker becomes
            // DownloadRateLimitException; any other 429 falls through to BlobUploadException.
            if (response.code == 429 && bodyText.contains("DOWNLOAD_RATE_LIMITED")) {
                throw DownloadRateLimitException()
            }
            if (!response.isSuccessful) {
                throw BlobUploadException("blob-download HTTP ${response.code}: $bodyText")
            }
            return json.decodeFromString(BlobDownloadRedeemResponse.serializer(), bodyText).downloadUrl
        }
    }

    fun downloadCiphertext(downloadUrl: String): ByteArray {
        val request = Request.Builder().url(downloadUrl).get().build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw BlobUploadException("download HTTP ${response.code}")
            }
            // A null body throws, but a zero-length body returns an empty array.
            return response.body?.bytes() ?: throw BlobUploadException("empty download body")
        }
    }

    /**
     * Both network steps run before decryption, so a bad URL fails before the key is resolved. A
     * null transferKeyBase64 is passed straight to MediaBlobCrypto.resolvePlainDek.
     */
    fun downloadAndDecrypt(
        downloadUrl: String,
        crypto: BlobCryptoMetadata,
        transferKeyBase64: String? = null,
    ): ByteArray {
        val ciphertext = downloadCiphertext(downloadUrl)
        val dek = MediaBlobCrypto.resolvePlainDek(crypto.dekWrapped, transferKeyBase64)
        // Nonce and tag use the standard Base64 alphabet, and malformed input throws
        // IllegalArgumentException from the decoder.
        return MediaBlobCrypto.decrypt(
            ciphertext = ciphertext,
            dek = dek,
            nonce = Base64.getDecoder().decode(crypto.nonce),
            tag = Base64.getDecoder().decode(crypto.tag),
        )
    }

    @Throws(BlobUploadException::class, IOException::class)
    fun ackOriginalDownload(requestId: String, photoId: String, authToken: String) {
        val url = apiUrl("original-requests/$requestId/downloads/ack")
        val body = json.encodeToString(AckOriginalDownloadBody(photoId)).toRequestBody(JSON_MEDIA)
        val request =
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", bearer(authToken))
                .header("Content-Type", "application/json")
                .build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val detail = response.body?.string().orEmpty()
                throw BlobUploadException("${response.code}: $detail")
            }
        }
    }

    private fun requestUploadInit(
        requestPath: String,
        token: String,
        ciphertextSize: Int,
    ): BlobUploadInitResponse {
        val url = apiUrl(requestPath)
        val body = json.encodeToString(BlobUploadInitRequest(ciphertextSize)).toRequestBody(JSON_MEDIA)
        val request =
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", bearer(token))
                .header("Content-Type", "application/json")
                .build()
        // The body is read before the status is checked, so the failure message includes the
        // server's text.
        okHttpClient.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw BlobUploadException("upload-init HTTP ${response.code}: $bodyText")
            }
            return json.decodeFromString<BlobUploadInitResponse>(bodyText)
        }
    }

    @Throws(BlobUploadException::class, IOException::class)
    private fun uploadMultipart(
        initRequestPath: String,
        completeRequestPath: String,
        token: String,
        initPayload: BlobUploadInitResponse,
        encryptedPackage: EncryptedBlobPackage,
        fingerprint: ShareUploadFingerprintDto?,
        durationMs: Long?,
    ) {
        // Both the upload id and a positive part size are required; a missing value, or a size of
        // zero or less, aborts the upload before any part is sent.
        val uploadId = initPayload.uploadId ?: throw BlobUploadException("multipart missing upload_id")
        val partSize = initPayload.partSize?.takeIf { it > 0 }
            ?: throw BlobUploadException("multipart missing part_size")
        val ciphertextSize = encryptedPackage.ciphertext.size.toLong()
        // A positive partCount from the server is used as given. Otherwise it is ceiling division:
        // 10,485,761 bytes with 5,242,880-byte parts gives (10,485,761 + 5,242,879) / 5,242,880 =
        // 3. Empty ciphertext gives 0, which is raised to 1.
        val partCount =
            initPayload.partCount?.takeIf { it > 0 }
                ?: maxOf(1, ((ciphertextSize + partSize - 1) / partSize).toInt())
        val partPresignPath = BlobUploadPaths.partPresignPath(initRequestPath)
        // Parts are appended in ascending partNumber order, starting at 1, which is the order
        // upload-complete receives them.
        val parts = mutableListOf<BlobUploadPartETagDto>()
        repeat(partCount) { index ->
            val partNumber = index + 1
            val partPayload =
                requestUploadPart(
                    requestPath = partPresignPath,
                    token = token,
                    uploadToken = initPayload.uploadToken.orEmpty(),
                    partNumber = partNumber,
                )
            // The last part is the remainder. In the 3-part example, part 3 starts at offset
            // 10,485,760 and has length min(5,242,880, 1) = 1.
            val offset = index * partSize
            val maxLen = minOf(partSize, ciphertextSize - offset).toInt()
            // Each part PUT reuses the headers from the init response; only the URL comes from the
            // part presign response.
            val etag = uploadWholeFile(encryptedPackage.ciphertext, partPayload.uploadUrl, initPayload.headers, offset.toInt(), maxLen)
            parts.add(BlobUploadPartETagDto(partNumber = partNumber, etag = etag))
        }
        requestUploadComplete(
            completeRequestPath,
            token,
            initPayload,
            encryptedPackage,
            uploadMode = "multipart",
            uploadId = uploadId,
            parts = parts,
            fingerprint = fingerprint,
            durationMs = durationMs,
        )
    }

    @Throws(BlobUploadException::class, IOException::class)
    private fun requestUploadPart(
        requestPath: String,
        token: String,
        uploadToken: String,
        partNumber: Int,
    ): BlobUploadPartResponse {
        val url = apiUrl(requestPath)
        val body = json.encodeToString(BlobUploadPartRequest(uploadToken, partNumber)).toRequestBody(JSON_MEDIA)
        val request =
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", bearer(token))
                .header("Content-Type", "application/json")
                .build()
        // Same pattern as init: the body is read first so that errors carry the server's text.
        okHttpClient.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw BlobUploadException("upload-part HTTP ${response.code}: $bodyText")
            }
            return json.decodeFromString(BlobUploadPartResponse.serializer(), bodyText)
        }
    }

    @Throws(BlobUploadException::class, IOException::class)
    private fun requestUploadComplete(
        requestPath: String,
        token: String,
        initPayload: BlobUploadInitResponse,
        encryptedPackage: EncryptedBlobPackage,
        uploadMode: String,
        uploadId: String? = null,
        parts: List<BlobUploadPartETagDto>? = null,
        ossEtag: String? = null,
        fingerprint: ShareUploadFingerprintDto? = null,
        durationMs: Long? = null,
    ) {
        val url = apiUrl(requestPath)
        val body =
            json.encodeToString(
                BlobUploadCompleteRequest(
                    ossKey = initPayload.ossKey,
                    uploadToken = initPayload.uploadToken,
                    dekWrapped = encryptedPackage.dekWrappedBase64,
                    nonce = Base64.getEncoder().encodeToString(encryptedPackage.nonce),
                    tag = Base64.getEncoder().encodeToString(encryptedPackage.tag),
                    plaintextSizeBytes = encryptedPackage.plaintextSizeBytes,
                    mimeType = encryptedPackage.mimeType,
                    uploadMode = uploadMode,
                    uploadId = uploadId ?: initPayload.uploadId,
                    parts = parts,
                    ossEtag = ossEtag,
                    fingerprint = fingerprint,
                    durationMs = durationMs,
                ),
            ).toRequestBody(JSON_MEDIA)
        val request =
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", bearer(token))
                .header("Content-Type", "application/json")
                .build()
        // On success the response body is never read; closing it via use releases the connection.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val detail = response.body?.string().orEmpty()
                throw BlobUploadException("upload-complete HTTP ${response.code}: $detail")
            }
        }
    }

    /**
     * Public variant of the presigned PUT: it takes caller-supplied headers, always sends the
     * whole array and does not return the ETag.
     */
    fun putPresigned(
        bytes: ByteArray,
        url: String,
        headers: Map<String, String>,
    ) {
        // The first Content-Type key, matched without regard to case, sets the body's media type.
        // That key is then skipped in the loop so it cannot override the body type.
        val contentType =
            headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value
                ?: "application/octet-stream"
        val builder =
            Request.Builder()
                .url(url)
                .put(bytes.toRequestBody(contentType.toMediaType()))
        headers.forEach { (key, value) ->
            if (!key.equals("Content-Type", ignoreCase = true)) {
                builder.header(key, value)
            }
        }
        okHttpClient.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw BlobUploadException("PUT HTTP ${response.code}")
            }
        }
    }

    @Throws(BlobUploadException::class, IOException::class)
    private fun uploadWholeFile(
        ciphertext: ByteArray,
        presignedUrl: String,
        headers: Map<String, String>?,
        offset: Int = 0,
        length: Int = ciphertext.size,
    ): String {
        val contentType =
            headers?.entries?.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value
                ?: "application/octet-stream"
        val body =
            if (offset == 0 && length == ciphertext.size) {
                ciphertext
            } else {
                ciphertext.copyOfRange(offset, offset + length)
            }
        val request =
            Request.Builder()
                .url(presignedUrl)
                .put(body.toRequestBody(contentType.toMediaType()))
                .headers(headers.orEmpty().filterKeys { !it.equals("Content-Type", ignoreCase = true) }.toHeaders())
                .build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw BlobUploadException("PUT HTTP ${response.code}")
            }
            // Whitespace is trimmed but any quotes from the server are kept; a missing header
            // gives an empty string.
            return response.header("ETag")?.trim().orEmpty()
        }
    }

    private fun apiUrl(path: String): String {
        // The system property sysatra.blob.baseUrl replaces the built-in default.
        val base = apiBaseUrlOverride ?: System.getProperty("sysatra.blob.baseUrl") ?: "https://api.service.example/v1/"
        // Joins base and path with exactly one slash: a base ending in "v1/" and the path
        // "/media/blob-download" become "v1/media/blob-download".
        return buildString {
            append(base.trimEnd('/'))
            append('/')
            append(path.trimStart('/'))
        }
    }

    private fun bearer(token: String) = "Bearer $token"

    /** 探测请求用的占位密文大小（远小于实际密文） */
    private companion object {
        const val SHARE_UPLOAD_PROBE_CIPHERTEXT_BYTES = 64

        /**
         * Media type for every JSON request body sent by this client.
         */
        val JSON_MEDIA = "application/json".toMediaType()
    }

    /** 覆盖 API 基址；为空时使用内置默认地址 */
    internal var apiBaseUrlOverride: String? = null
}
