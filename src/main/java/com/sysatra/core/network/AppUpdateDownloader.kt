/*
 * Downloads an update APK into a target file and can resume an earlier partial download. download
 * rejects non-https URLs, gets a resume offset from resumableUpdateBytes, clears the skip marker
 * and rewrites the meta file, then streams the response through writeVerifiedApk. writeVerifiedApk
 * fills the partial file, reports progress and moves the file onto the target only after its
 * SHA-256 matches. The .partial, .partial.meta and .partial.skip-auto files beside the target
 * carry state between calls, and markSkipAutoResume makes the next call start from byte zero.
 */
package com.sysatra.core.network

import com.sysatra.core.common.AppUpdateDigest
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads an update APK over HTTPS into the target file. A partial download of the same url and
 * hash is resumed with a Range request; the file is kept only when its SHA-256 matches.
 */
class AppUpdateDownloader {
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun download(
        url: String,
        sha256: String,
        target: File,
        onProgress: (downloaded: Long, total: Long?) -> Unit,
    ): AppUpdateDownloadResult = withContext(Dispatchers.IO) {
        // A plain http URL or a string that does not parse fails here, before any file is touched.
        if (url.toHttpUrlOrNull()?.isHttps != true) {
            return@withContext AppUpdateDownloadResult.Failure(AppUpdateDownloadFailure.InsecureUrl)
        }
        target.parentFile?.mkdirs()
        val partial = File(target.parentFile, "${target.name}.partial")
        val meta = File(target.parentFile, "${target.name}.partial.meta")
        // After a cancelled download the next start begins afresh; the marker only holds until then.
        val offset = resumableUpdateBytes(target, url, sha256)
        clearSkipAutoResume(target)
        // Meta is written before the request, so a download cut short can later resume only for
        // this same url and hash.
        meta.writeText(resumeMeta(url, sha256))
        val request = Request.Builder()
            .url(url)
            .apply { if (offset > 0L) header("Range", "bytes=$offset-") }
            .build()
        try {
            client.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    return@withContext AppUpdateDownloadResult.Failure(AppUpdateDownloadFailure.Network)
                }
                // Appends only when the server answers the range from the offset asked for; a
                // 200 replaces the partial file from the start.
                val range = if (response.code == 206) parseContentRange(response.header("Content-Range")) else null
                // Example: with offset 1000, Content-Range 'bytes 1000-4999/5000' appends, while a
                // 206 that starts at 0 or a plain 200 rewrites the partial file from byte zero.
                val append = offset > 0L && range?.start == offset
                // When appending, the total comes from Content-Range because Content-Length then
                // covers only the remaining bytes; a length of zero or less becomes null, meaning
                // unknown.
                val total = if (append) range?.total else body.contentLength().takeIf { it > 0L }
                val result = writeVerifiedApk(
                    input = body.byteStream(),
                    expectedSha256 = sha256,
                    destination = target,
                    partial = partial,
                    announcedTotal = total,
                    append = append,
                    alreadyDownloaded = if (append) offset else 0L,
                    onProgress = onProgress,
                )
                // The meta file is kept after a failure, so a partial file that is still on disk
                // stays resumable.
                if (result is AppUpdateDownloadResult.Success) meta.delete()
                result
            }
        } catch (e: IOException) {
            AppUpdateDownloadResult.Failure(AppUpdateDownloadFailure.Network)
        }
    }
}

fun parseContentRange(header: String?): ByteContentRange? {
    if (header.isNullOrBlank()) return null
    val match = Regex("""bytes (\d+)-\d+/(\d+|\*)""").matchEntire(header.trim()) ?: return null
    val start = match.groupValues[1].toLongOrNull() ?: return null
    val total = match.groupValues[2].toLongOrNull()
    return ByteContentRange(start = start, total = total)
}

/**
 * Returns the partial file's length as the resume point, or 0 after deleting stale files: when the
 * partial is missing or empty, or when the meta's first line is not the url or its second line
 * differs from the trimmed hash, ignoring case.
 */
internal fun resumeOffset(partial: File, meta: File, url: String, sha256: String): Long {
    if (!partial.isFile || partial.length() <= 0) {
        partial.delete()
        return 0
    }
    val stored = meta.takeIf { it.isFile }?.readLines().orEmpty()
    if (stored.size < 2 || stored[0] != url || !stored[1].equals(sha256.trim(), ignoreCase = true)) {
        partial.delete()
        meta.delete()
        return 0
    }
    return partial.length()
}

fun resumableUpdateBytes(destination: File, url: String, sha256: String): Long {
    // The marker forces 0 without deleting the partial file, which the next non-appending write
    // then truncates.
    if (skipAutoResumeFile(destination).isFile) return 0
    return resumeOffset(
        partial = File(destination.parentFile, "${destination.name}.partial"),
        meta = File(destination.parentFile, "${destination.name}.partial.meta"),
        url = url,
        sha256 = sha256,
    )
}

fun markSkipAutoResume(destination: File) {
    destination.parentFile?.mkdirs()
    // Only the marker file's existence is checked, never its text.
    skipAutoResumeFile(destination).writeText("1")
}

fun clearSkipAutoResume(destination: File) {
    skipAutoResumeFile(destination).delete()
}

private fun skipAutoResumeFile(destination: File): File =
    File(destination.parentFile, "${destination.name}.partial.skip-auto")

/**
 * resumeOffset reads back this layout: the url on line one and the trimmed hash on line two.
 */
internal fun resumeMeta(url: String, sha256: String): String =
    "$url\n${sha256.trim()}\n"

/**
 * The whole partial file is hashed after writing, so a resumed download is verified along with the
 * bytes from earlier attempts.
 */
suspend fun writeVerifiedApk(
    input: InputStream,
    expectedSha256: String,
    destination: File,
    partial: File,
    announcedTotal: Long?,
    append: Boolean = false,
    alreadyDownloaded: Long = 0L,
    onProgress: (downloaded: Long, total: Long?) -> Unit,
): AppUpdateDownloadResult {
    var downloaded = alreadyDownloaded
    if (downloaded > 0L) {
        // Resumed bytes are reported at once, so the progress display does not start from zero.
        onProgress(downloaded, announcedTotal)
    }
    input.use { source ->
        FileOutputStream(partial, append).use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var lastReport = downloaded
            while (true) {
                // Cancellation throws here between reads and leaves the partial file in place.
                coroutineContext.ensureActive()
                val read = source.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                downloaded += read
                // Progress is reported about once per 64 KiB written rather than after every read.
                if (downloaded - lastReport >= 64L * 1024) {
                    lastReport = downloaded
                    onProgress(downloaded, announcedTotal)
                }
            }
        }
    }
    // A final report always follows, even when less than 64 KiB arrived since the last one.
    onProgress(downloaded, announcedTotal)
    val actualHash = partial.inputStream().use { AppUpdateDigest.sha256Hex(it) }
    if (!AppUpdateDigest.matches(actualHash, expectedSha256)) {
        partial.delete()
        // The target is deleted as well, so no earlier file is left at that path after a failed
        // check.
        destination.delete()
        return AppUpdateDownloadResult.Failure(AppUpdateDownloadFailure.HashMismatch)
    }
    // If the rename fails, the file is copied over the target and the partial is then deleted.
    if (!partial.renameTo(destination)) {
        partial.copyTo(destination, overwrite = true)
        partial.delete()
    }
    return AppUpdateDownloadResult.Success(destination)
}
