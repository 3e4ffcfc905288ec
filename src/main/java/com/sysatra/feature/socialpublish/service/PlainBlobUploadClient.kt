/*
 * Sends a JPEG byte array as one HTTP PUT to a caller-given URL on the IO dispatcher. The client
 * is built once from the injected one via newBuilder, with 120-second timeouts. Caller headers
 * pass through except Content-Type, which sets the body's media type instead. A non-success status
 * throws PlainBlobUploadException.
 */
package com.sysatra.feature.socialpublish.service

import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class PlainBlobUploadClient @Inject constructor(
    okHttpClient: OkHttpClient,
) {
    private val client = okHttpClient.newBuilder()
        .connectTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    suspend fun uploadJPEG(uploadURL: String, headers: Map<String, String>?, jpegData: ByteArray) {
        withContext(Dispatchers.IO) {
            // A null map or no exact "Content-Type" key falls back to image/jpeg; this lookup is
            // case-sensitive.
            val contentType = headers?.get("Content-Type") ?: "image/jpeg"
            val builder = Request.Builder()
                .url(uploadURL)
                .put(jpegData.toRequestBody(contentType.toMediaType()))
            // Content-Type is already carried by the request body's media type.
            headers?.forEach { (name, value) ->
                if (!name.lowercase().equals("content-type")) {
                    builder.header(name, value)
                }
            }
            // use closes the response on both paths; execute is blocking, hence the IO dispatcher.
            client.newCall(builder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    throw PlainBlobUploadException("PUT HTTP ${response.code}")
                }
            }
        }
    }
}
