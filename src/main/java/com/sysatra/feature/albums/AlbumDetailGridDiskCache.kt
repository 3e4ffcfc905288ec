/*
 * Caches each album's photo grid as a JSON array, one file per album under the app files
 * directory. save filters the items, writes a temporary file and renames it over the target. load
 * reads and decodes the whole file. loadHead decodes only the first items from the start of the
 * file, trimmed by jsonArrayPrefix. Both reads go through decode, which returns an empty list on
 * any failure.
 */
package com.sysatra.feature.albums

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileInputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Singleton
class AlbumDetailGridDiskCache @Inject constructor(
    @ApplicationContext context: Context,
) {
    private companion object {
        @Deprecated("Internal read buffer size")
        const val HEAD_READ_BYTES = 192 * 1024

        /**
         * 从 JSON 数组文本中提取前 [limit] 个顶层对象，拼成合法数组子串。
         */
        fun jsonArrayPrefix(raw: String, limit: Int): String? {
            // The scan tracks nesting depth and skips braces inside strings, including escaped
            // quotes. A '}' that brings depth back to 1 closes a top-level element. For
            // [{"a":1},{"b":{"c":2}}] with limit 1 it returns [{"a":1}], because the inner '}'
            // only drops depth to 2 and is not counted.
            var count = 0
            var lastObjectEnd = -1
            var depth = 0
            var inString = false
            var escaped = false
            for (i in raw.indices) {
                val ch = raw[i]
                if (inString) {
                    when {
                        escaped -> escaped = false
                        ch == '\\' -> escaped = true
                        ch == '"' -> inString = false
                    }
                    continue
                }
                when (ch) {
                    '"' -> inString = true
                    '{' -> depth++
                    '}' -> {
                        depth--
                        if (depth == 1) {
                            count++
                            lastObjectEnd = i
                            if (count >= limit) {
                                return buildString {
                                    append(raw, 0, i + 1)
                                    append(']')
                                }
                            }
                        }
                    }
                    '[' -> depth++
                    ']' -> depth--
                }
            }
            // With fewer than limit complete objects, for example text cut inside the second
            // object, the array is closed after the last complete one. Null means no object
            // finished.
            if (lastObjectEnd < 0) return null
            return buildString {
                append(raw, 0, lastObjectEnd + 1)
                append(']')
            }
        }
    }

    /**
     * Each album has one file in this directory, named by fileFor.
     */
    private val directory = File(context.filesDir, "album_detail_grids")
    private val json = Json { ignoreUnknownKeys = true }
    private val unsafeName = Regex("[^A-Za-z0-9._-]")

    fun load(albumId: String): List<AlbumDetailPhotoItem> {
        if (albumId.isBlank()) return emptyList()
        val file = fileFor(albumId)
        if (!file.exists()) return emptyList()
        // A read failure is treated like a missing file and yields an empty list.
        val raw = runCatching { file.readText() }.getOrNull() ?: return emptyList()
        // The whole text is decoded here, so a SerializationException deletes the file.
        return decode(albumId, raw, deleteOnCorrupt = true, file)
    }

    /**
     * 仅读文件开头并解析前 [limit] 条。
     */
    fun loadHead(albumId: String, limit: Int): List<AlbumDetailPhotoItem> {
        if (albumId.isBlank() || limit <= 0) return emptyList()
        val file = fileFor(albumId)
        // A file of two bytes or fewer holds at most an empty array, so it is not read.
        if (!file.exists() || file.length() <= 2) return emptyList()
        val raw = runCatching {
            FileInputStream(file).use { stream ->
                @Suppress("DEPRECATION")
                val buffer = ByteArray(HEAD_READ_BYTES)
                // A single read fills at most HEAD_READ_BYTES and may return fewer, so the text
                // can end mid-item. jsonArrayPrefix trims it to whole items.
                val read = stream.read(buffer)
                if (read <= 0) return emptyList()
                // Invalid byte sequences, such as a character split at the buffer end, are
                // replaced instead of throwing.
                buffer.decodeToString(0, read, throwOnInvalidSequence = false)
            }
        }.getOrElse { e ->
            Log.w("AlbumLoad", "disk head read failed album=$albumId", e)
            return emptyList()
        }
        val prefixJson = jsonArrayPrefix(raw, limit) ?: return emptyList()
        // deleteOnCorrupt is false, so a decode failure of the trimmed prefix keeps the file.
        return decode(albumId, prefixJson, deleteOnCorrupt = false, file)
    }

    private fun decode(
        albumId: String,
        raw: String,
        deleteOnCorrupt: Boolean,
        file: File,
    ): List<AlbumDetailPhotoItem> =
        runCatching {
            json.decodeFromString(ListSerializer(CachedDetailPhoto.serializer()), raw)
        }.getOrElse { e ->
            Log.w("AlbumLoad", "disk grid decode failed album=$albumId bytes=${raw.length}", e)
            // The file is deleted only when this is enabled and the error is a
            // SerializationException. Other failures keep the file and still return an empty list.
            if (deleteOnCorrupt && e is SerializationException) {
                file.delete()
            }
            emptyList()
        }
            .map { it.toPhotoItem() }

    fun save(albumId: String, photos: List<AlbumDetailPhotoItem>) {
        if (albumId.isBlank()) return
        // An empty list removes the album's file instead of writing an empty array.
        if (photos.isEmpty()) {
            fileFor(albumId).delete()
            return
        }
        // Items with neither uri nor remoteThumbUrl are dropped.
        val cached = photos.mapNotNull { item ->
            if (item.uri.isNullOrBlank() && item.remoteThumbUrl.isNullOrBlank()) return@mapNotNull null
            CachedDetailPhoto(
                mediaId = item.mediaId,
                localAssetId = item.localAssetId,
                uri = item.uri,
                remoteThumbUrl = item.remoteThumbUrl,
                fingerprintId = item.fingerprintId,
                dateTakenMillis = item.dateTakenMillis,
                isVideo = item.isVideo,
                durationMs = item.durationMs,
                shareCrypto = item.shareCrypto,
            )
        }
        // If every item was dropped, the existing file is left unchanged.
        if (cached.isEmpty()) return
        directory.mkdirs()
        val target = fileFor(albumId)
        // The text goes to a sibling .tmp file first and is then renamed onto the target.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeText(json.encodeToString(ListSerializer(CachedDetailPhoto.serializer()), cached))
        // If the rename fails, the text is copied into the target and the temporary file is
        // removed.
        if (!tmp.renameTo(target)) {
            target.writeText(tmp.readText())
            tmp.delete()
        }
    }

    private fun fileFor(albumId: String): File {
        // Each character outside letters, digits, '.', '_' and '-' becomes '_', so album id a/b:c
        // maps to a_b_c.json.
        val name = unsafeName.replace(albumId, "_")
        return File(directory, "$name.json")
    }
}
