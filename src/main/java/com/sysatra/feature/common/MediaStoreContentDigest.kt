/*
 * Computes a SHA-256 hex digest of a media item's bytes and classifies the outcome as success,
 * unavailable or deferred. The public entry point checks ACCESS_MEDIA_LOCATION, and the internal
 * digest switches to the IO dispatcher, asks openSource for a stream and passes any opened stream
 * to hashOpened. openSource opens file URIs directly. For content URIs it tries the MediaStore
 * DATA column path, then the URI from MediaStoreOriginalUri.forUnredactedMetadata, then the URI as
 * given. openingClassified turns each open attempt into a SourceOpen, which digest maps onto
 * ContentDigestResult.
 */
package com.sysatra.feature.common

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object MediaStoreContentDigest {
    /**
     * Each read fills at most this many bytes, so memory stays bounded whatever the file size.
     */
    private const val CHUNK_BYTES = 64 * 1024

    suspend fun digest(context: Context, uri: Uri): ContentDigestResult =
        digest(context.contentResolver, uri) {
            // The lambda is invoked inside the IO block, so the permission is checked once per
            // digest call.
            hasMediaLocationAccess(context)
        }

    private fun hasMediaLocationAccess(context: Context): Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_MEDIA_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    internal suspend fun digest(
        resolver: ContentResolver,
        uri: Uri,
        hasMediaLocationAccess: () -> Boolean = { false },
    ): ContentDigestResult = withContext(Dispatchers.IO) {
        // Missing becomes a final Unavailable, while Retryable keeps its reason as Deferred so the
        // caller can try again later.
        when (val open = openSource(resolver, uri, hasMediaLocationAccess())) {
            is SourceOpen.Missing -> ContentDigestResult.Unavailable("open_failed")
            is SourceOpen.Retryable -> ContentDigestResult.Deferred(open.reason)
            is SourceOpen.Opened -> hashOpened(open.stream)
        }
    }

    internal suspend fun hashOpened(source: InputStream): ContentDigestResult = try {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(CHUNK_BYTES)
        var total = 0L
        source.use { input ->
            while (true) {
                // Checking before each chunk lets a cancelled coroutine stop hashing a large file
                // promptly; the resulting CancellationException is rethrown below rather than
                // reported as Deferred.
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                // Zero-byte reads are skipped without counting toward the total.
                if (read == 0) continue
                digest.update(buffer, 0, read)
                total += read
            }
        }
        // A stream that yields no bytes reports empty_file instead of the SHA-256 of empty input.
        if (total <= 0L) {
            ContentDigestResult.Unavailable("empty_file")
        } else {
            ContentDigestResult.Success(digest.digest().toHex())
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: IOException) {
        // The reason is the exception's simple class name, for example "EOFException".
        ContentDigestResult.Deferred(error::class.java.simpleName)
    } catch (error: Throwable) {
        ContentDigestResult.Deferred(error::class.java.simpleName)
    }

    internal fun openSource(
        resolver: ContentResolver,
        uri: Uri,
        hasMediaLocationAccess: Boolean,
    ): SourceOpen {
        return when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> {
                // A file URI with no path, or one naming a directory or absent file, is Missing.
                val path = uri.path ?: return SourceOpen.Missing
                val file = File(path)
                if (!file.isFile) SourceOpen.Missing else openingClassified { FileInputStream(file) }
            }
            ContentResolver.SCHEME_CONTENT -> {
                // Only a successful open from the DATA column returns early; Retryable, Missing
                // and null all fall through to the resolver attempts.
                when (val fromDataColumn = openFromDataColumn(resolver, uri)) {
                    is SourceOpen.Opened -> return fromDataColumn
                    is SourceOpen.Retryable, SourceOpen.Missing, null -> Unit
                }
                val streamResolved = MediaStoreOriginalUri.forUnredactedMetadata(
                    uri = uri,
                    hasMediaLocationAccess = hasMediaLocationAccess,
                )
                when (val stream = openingClassified { resolver.openInputStream(streamResolved) }) {
                    is SourceOpen.Opened -> stream
                    is SourceOpen.Retryable, SourceOpen.Missing -> {
                        // Neither branch below yields Missing, so a content URI never ends as
                        // Unavailable: a Missing result becomes Retryable("open_failed").
                        val shouldRetry = stream is SourceOpen.Retryable
                        // When the resolved URI is the same as the given one, there is nothing
                        // left to try.
                        if (streamResolved == uri) {
                            if (shouldRetry) stream else SourceOpen.Retryable("open_failed")
                        } else {
                            // Retry the uri as given before giving up.
                            when (val unsigned = openingClassified { resolver.openInputStream(uri) }) {
                                is SourceOpen.Opened -> unsigned
                                is SourceOpen.Retryable -> unsigned
                                SourceOpen.Missing -> SourceOpen.Retryable("open_failed")
                            }
                        }
                    }
                }
            }
            else -> SourceOpen.Missing
        }
    }

    /**
     * A null stream counts as Missing. FileNotFoundException is caught before its superclass
     * IOException so it maps to Missing, and any other failure becomes Retryable with its class
     * name.
     */
    private inline fun openingClassified(block: () -> InputStream?): SourceOpen = try {
        block()?.let { SourceOpen.Opened(it) } ?: SourceOpen.Missing
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (notFound: FileNotFoundException) {
        SourceOpen.Missing
    } catch (error: IOException) {
        SourceOpen.Retryable(error::class.java.simpleName)
    } catch (error: Throwable) {
        SourceOpen.Retryable(error::class.java.simpleName)
    }

    /**
     * Looks up the item's file path in MediaStore's DATA column and opens that file directly.
     * Returns null when no regular file could be opened this way.
     */
    private fun openFromDataColumn(resolver: ContentResolver, uri: Uri): SourceOpen? {
        // Only MediaStore-authority URIs that have an "images" path segment qualify; null tells
        // the caller to use the resolver instead.
        if (uri.authority != MediaStore.AUTHORITY || "images" !in uri.pathSegments) return null
        // parseId reads the last path segment, and a non-numeric segment throws, which runCatching
        // absorbs. Ids of zero or less are rejected.
        val id = runCatching { ContentUris.parseId(uri) }.getOrNull()?.takeIf { it > 0 } ?: return null
        // On Q and later the primary external volume is queried too; distinct drops it if it
        // equals the general external URI.
        val mediaStoreUris = listOfNotNull(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                null
            },
        ).distinct()
        for (mediaStoreUri in mediaStoreUris) {
            val path = resolver.query(
                mediaStoreUri,
                arrayOf(MediaStore.MediaColumns.DATA),
                "${MediaStore.Images.Media._ID}=?",
                arrayOf(id.toString()),
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                // A cursor without a DATA column gives null, and the loop moves to the next
                // collection.
                if (dataIndex < 0) null else cursor.getString(dataIndex)
            } ?: continue
            val file = File(path).takeIf { candidate -> candidate.isFile } ?: continue
            // A file that exists but fails to open does not end the search; if no collection opens
            // a file, null is returned.
            openingClassified { FileInputStream(file) }.let { opened ->
                if (opened is SourceOpen.Opened) return opened
            }
        }
        return null
    }

    internal sealed interface SourceOpen {
        /**
         * The receiver must close the stream; hashOpened does this through use.
         */
        class Opened(val stream: InputStream) : SourceOpen
        data object Missing : SourceOpen
        data class Retryable(val reason: String) : SourceOpen
    }

    /**
     * Each byte becomes two lowercase hex digits, so byte -1 gives "ff" and a SHA-256 digest gives
     * 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }
}
