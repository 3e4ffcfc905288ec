package com.sysatra.feature.common

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File

object MediaStoreOriginalUri {

    /** Reads the image bytes with unredacted metadata; null for videos or when nothing non-empty can be read. */
    fun readUnredactedBytes(
        resolver: ContentResolver,
        uri: Uri,
        hasMediaLocationAccess: Boolean,
    ): ByteArray? {
        if (isVideoContentUri(uri)) return null
        // If the direct file read gives non-empty bytes, the content resolver is never opened.
        readBytesFromDataColumn(resolver, uri)?.let { return it }

        // On Q and later with location access, this is a setRequireOriginal uri; otherwise it is
        // the input uri unchanged.
        val target = forUnredactedMetadata(uri, hasMediaLocationAccess)
        fun readVia(targetUri: Uri): ByteArray? {
            runCatching {
                // If the asset descriptor fails or reads zero bytes, control falls through to
                // openInputStream.
                resolver.openAssetFileDescriptor(targetUri, "r")?.use { descriptor ->
                    descriptor.createInputStream().use { stream -> stream.readBytes() }
                }
            }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
            // An empty read gives null here, and so does an exception, through getOrNull.
            return runCatching {
                resolver.openInputStream(targetUri)?.use { stream ->
                    stream.readBytes().takeIf { it.isNotEmpty() }
                }
            }.getOrNull()
        }

        return readVia(target)
    }

    /** Maps every image id to its file in a single query. */
    fun imageFilesById(resolver: ContentResolver): Map<Long, File> = runCatching {
        buildMap {
            resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA),
                null,
                null,
                null,
            )?.use { cursor ->
                val idCol = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val dataCol = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                // If either column is missing, the map stays empty instead of throwing.
                if (idCol < 0 || dataCol < 0) return@use
                while (cursor.moveToNext()) {
                    val path = cursor.getString(dataCol) ?: continue
                    val file = File(path)
                    // Rows whose path is not an existing regular file are skipped, and a repeated
                    // id overwrites the earlier entry.
                    if (file.isFile) put(cursor.getLong(idCol), file)
                }
            }
        }
    }.getOrDefault(emptyMap())

    fun originalImageFile(resolver: ContentResolver, uri: Uri): File? {
        if (isVideoContentUri(uri)) return null
        if (uri.scheme == "file") {
            return uri.path?.let { File(it) }?.takeIf { it.isFile }
        }
        return dataColumnPath(resolver, uri)?.let(::File)?.takeIf { it.isFile }
    }

    fun forUnredactedMetadata(uri: Uri, hasMediaLocationAccess: Boolean): Uri {
        // setRequireOriginal exists only from Q, so older devices get the uri unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return uri
        if (!hasMediaLocationAccess || uri.scheme != "content") return uri
        // If setRequireOriginal throws, the unmodified uri is returned.
        return runCatching { MediaStore.setRequireOriginal(uri) }.getOrDefault(uri)
    }

    fun isVideoContentUri(uri: Uri): Boolean {
        val value = uri.toString()
        return value.contains("/video/", ignoreCase = true)
    }

    private fun readBytesFromDataColumn(resolver: ContentResolver, uri: Uri): ByteArray? {
        if (uri.scheme == "file") {
            val filePath = uri.path ?: return null
            return runCatching { File(filePath).takeIf { it.isFile }?.readBytes() }
                .getOrNull()?.takeIf { it.isNotEmpty() }
        }
        val path = dataColumnPath(resolver, uri) ?: return null
        val file = File(path)
        if (!file.isFile) return null
        // Read failures and empty files both give null.
        return file.runCatching { readBytes().takeIf { it.isNotEmpty() } }.getOrNull()
    }

    private fun dataColumnPath(resolver: ContentResolver, uri: Uri): String? {
        if (uri.scheme != "content") return null
        // Only MediaStore uris carry a MediaStore id; picker uris use their own ids.
        if (uri.authority != MediaStore.AUTHORITY) return null
        // Photo picker uris have a first path segment starting with "picker", and their ids are
        // not MediaStore ids.
        if (uri.pathSegments.firstOrNull()?.startsWith("picker") == true) return null
        val imageId = runCatching { ContentUris.parseId(uri) }.getOrNull()
            ?: return null
        if (imageId <= 0L) return null
        // On Q and later the primary-volume images collection is also queried, and distinct
        // removes it if it equals the external uri.
        val collections = listOf(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                null
            },
        ).filterNotNull().distinct()
        for (collection in collections) {
            val queryUri = collection
            resolver.query(
                queryUri,
                arrayOf(MediaStore.MediaColumns.DATA),
                "${MediaStore.Images.Media._ID}=?",
                arrayOf(imageId.toString()),
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use
                val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (column < 0) return@use
                val path = cursor.getString(column)
                // A blank or null path moves on to the next collection, and the first non-blank
                // path wins.
                if (!path.isNullOrBlank()) return path
            }
        }
        return null
    }
}
