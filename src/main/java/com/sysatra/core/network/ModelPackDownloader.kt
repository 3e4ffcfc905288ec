/*
 * Fetches the model catalog and downloads model files over one shared OkHttp client. The catalog
 * path runs fetch, then ModelPackCatalog.parse, a compatibility filter and a signature partition.
 * The download path streams the response through CountingInputStream into
 * ModelPackCatalog.install. Both paths report failure as Transport with a retryable flag, and
 * downloads whose bytes do not match are reported separately as Corrupt.
 */
package com.sysatra.core.network

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the model catalog and downloads model files, installing each only when it matches
 * its size and SHA-256.
 */
@Singleton
class ModelPackDownloader @Inject constructor() {
    /**
     * OkHttp's read timeout limits the wait between reads, not the whole transfer, so large model
     * downloads are allowed while data keeps flowing.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .build()

    fun catalog(appVersion: String, sdkInt: Int): ModelCatalogResult =
        when (val fetched = fetch(catalogUrl())) {
            is Fetch.Failed -> ModelCatalogResult.Transport(fetched.retryable)
            is Fetch.Ok -> {
                // A malformed body is not retried, because fetching again would likely return the
                // same bytes.
                val parsed = runCatching { ModelPackCatalog.parse(fetched.body) }
                if (parsed.isFailure) {
                    ModelCatalogResult.Transport(retryable = false)
                } else {
                    // The compatibility filter runs before the signature check, so incompatible
                    // packs appear in neither the trusted nor the untrusted list.
                    val kept = parsed.getOrThrow()
                        .filter { ModelPackCatalog.acceptable(it, appVersion, sdkInt) }
                    // Packs that fail signature verification are returned separately as untrusted.
                    val (trusted, untrusted) = kept.partition(ModelPackSignatureCheck::verify)
                    ModelCatalogResult.Ok(trusted, untrusted)
                }
            }
        }

    /**
     * Streams [file] to [destination], reporting [onProgress] (bytesRead, totalBytes) as it goes.
     * A destination that already matches is reported as installed without downloading; a
     * download whose size or SHA-256 does not match is discarded and reported as corrupt.
     */
    fun download(
        file: ModelPackFile,
        destination: File,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): ModelFileResult {
        if (file.url.isEmpty()) return ModelFileResult.Transport(retryable = false)
        // This check reads and hashes the whole existing file before any network call is made.
        if (destination.isFile &&
            destination.length() == file.byteSize &&
            ModelPackCatalog.sha256(destination) == file.sha256
        ) {
            // Callers still get a final progress call showing the full size, even though nothing
            // was downloaded.
            onProgress(file.byteSize, file.byteSize)
            return ModelFileResult.Installed
        }
        val request = Request.Builder().url(file.url).build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return ModelFileResult.Transport(retryableStatus(response.code))
                val body = response.body ?: return ModelFileResult.Transport(retryable = true)
                val source = body.byteStream() ?: return ModelFileResult.Transport(retryable = true)
                // Progress is reported while install copies the stream, at most every 256 KiB.
                val counted = CountingInputStream(source, file, onProgress)
                if (ModelPackCatalog.install(counted, file, destination)) {
                    // CountingInputStream may already have reported the full size, so callers can
                    // see completion twice.
                    onProgress(file.byteSize, file.byteSize)
                    ModelFileResult.Installed
                } else {
                    ModelFileResult.Corrupt
                }
            }
        } catch (e: IOException) {
            // This also catches IOExceptions thrown while install writes the partial file, so disk
            // errors show up as retryable transport failures.
            ModelFileResult.Transport(retryable = true)
        }
    }

    private fun catalogUrl(): String {
        // The system property sysatra.models.baseUrl replaces the built-in model host.
        val base = (System.getProperty("sysatra.models.baseUrl") ?: "https://api.model-host.example/v1/").trimEnd('/')
        return "$base/models/catalog?platform=android"
    }

    private fun fetch(url: String): Fetch {
        val request = Request.Builder().url(url).build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return Fetch.Failed(retryableStatus(response.code))
                // A null body becomes "", which parse rejects, so the catalog call ends as a
                // non-retryable Transport.
                Fetch.Ok(response.body?.string().orEmpty())
            }
        } catch (e: IOException) {
            Fetch.Failed(retryable = true)
        }
    }

    /**
     * Timeout (408), rate limiting (429) and server errors (for example 503) are retryable; a 404
     * is not.
     */
    private fun retryableStatus(code: Int): Boolean = code == 408 || code == 429 || code in 500..599

    private sealed class Fetch {
        data class Ok(val body: String) : Fetch()
        data class Failed(val retryable: Boolean) : Fetch()
    }
}
