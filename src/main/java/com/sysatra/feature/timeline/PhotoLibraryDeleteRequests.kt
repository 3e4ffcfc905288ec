/*
 * Turns a list of media-store ids and URIs into a PreparedDelete that says which items still need
 * the user's consent and which are already gone. prepare canonicalizes and de-duplicates the URIs
 * first. On devices where the manufacturer or brand matches the HUAWEI/HONOR check, it deletes
 * items directly and asks for a write grant only for the items that fail. On other devices it
 * builds a single system trash request for all items. deleteAsCallingApp is the follow-up step: it
 * retries the direct delete once a write grant has been given.
 */
package com.sysatra.feature.timeline

import android.content.ContentResolver
import android.content.ContentUris
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log

import java.util.Locale

/**
 * Builds the confirmation request for removing photos from Android's media library.
 */
internal object PhotoLibraryDeleteRequests {
    enum class Kind { Duplicate, Screenshot, Selection, Viewer }

    /**
     * SystemMediaStore means the sender is a trash request covering every URI. WriteThenAppDelete
     * means the sender, if any, is a write request, and the deletion itself is done by the app.
     */
    enum class ConsentMode {
        SystemMediaStore,
        WriteThenAppDelete,
    }

    /**
     * intentSender is null only when every item was deleted directly. In that case uris is empty
     * and mediaIds equals alreadyDeletedIds.
     */
    data class PreparedDelete(
        val mediaIds: List<Long>,
        val uris: List<Uri>,
        val consentMode: ConsentMode,
        val intentSender: IntentSender?,
        val alreadyDeletedIds: List<Long> = emptyList(),
    )

    /**
     * True on HUAWEI/HONOR devices, where items are first deleted through
     * [ContentResolver.delete] as the calling app and a write grant is requested
     * only for what remains.
     */
    internal fun usesHonorGalleryAppDelete(
        manufacturer: String = Build.MANUFACTURER.orEmpty(),
        brand: String = Build.BRAND.orEmpty(),
    ): Boolean {
        /**
         * This is a case-insensitive substring test, so values such as "HONOR" or "Huawei" match.
         * Locale.US keeps the lowercasing independent of the device language.
         */
        fun match(value: String): Boolean {
            val lower = value.lowercase(Locale.US)
            return "huawei" in lower || "honor" in lower
        }
        /**
         * A match in either field is enough. A null build field has already become "", which never
         * matches.
         */
        return match(manufacturer) || match(brand)
    }

    class UnsupportedException : IllegalStateException("library delete unsupported")

    /**
     * Prepares a deletion request for [idUriPairs] using Android 11+ MediaStore APIs.
     *
     * Throws [UnsupportedException] below Android 11. On HUAWEI/HONOR devices, items
     * are deleted directly where possible and a write request covers the rest;
     * elsewhere a trash request covers all items.
     */
    fun prepare(resolver: ContentResolver, idUriPairs: List<Pair<Long, Uri>>): PreparedDelete {
        /**
         * Empty input fails with IllegalArgumentException before the version check runs.
         */
        require(idUriPairs.isNotEmpty()) { "empty_uris" }
        /**
         * createWriteRequest and createTrashRequest exist only from API 30 (R).
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw UnsupportedException()
        }
        /**
         * Duplicates are compared after canonicalizing, so two URI forms of the same image id
         * collapse into one entry. The id of the first pair is the one kept.
         */
        val pairs = idUriPairs
            .map { (id, uri) -> id to canonicalizeMediaUri(uri) }
            .distinctBy { (_, uri) -> uri }
        val mediaIds = pairs.map { it.first }
        val uris = pairs.map { it.second }
        if (usesHonorGalleryAppDelete()) {
            val deleted = mutableListOf<Long>()
            val needGrant = mutableListOf<Pair<Long, Uri>>()
            for ((id, uri) in pairs) {
                try {
                    // With no selection, the delete targets only the row the URI names. Any
                    // positive row count counts as a success.
                    val rows = resolver.delete(uri, null, null)
                    if (rows > 0) {
                        deleted.add(id)
                        Log.i(TAG, "app-delete ok id=$id rows=$rows")
                    } else {
                        // Zero rows means nothing was removed and no error was raised, so the item
                        // is treated like a permission failure.
                        needGrant.add(id to uri)
                    }
                } catch (securityError: SecurityException) {
                    // Only SecurityException is caught here. Any other exception propagates out of
                    // prepare, and the items already deleted in this loop stay deleted.
                    Log.i(TAG, "app-delete needs write grant id=$id: ${securityError.javaClass.simpleName}")
                    needGrant.add(id to uri)
                }
            }
            // Every item is gone, so there is nothing to confirm and no intent sender is built.
            if (needGrant.isEmpty()) {
                return PreparedDelete(
                    mediaIds = deleted,
                    uris = emptyList(),
                    consentMode = ConsentMode.WriteThenAppDelete,
                    intentSender = null,
                    alreadyDeletedIds = deleted,
                )
            }
            val grantUris = needGrant.map { it.second }
            Log.i(
                TAG,
                "prepare createWriteRequest then app-delete count=${grantUris.size} already=${deleted.size}",
            )
            // mediaIds lists only the items still waiting for the grant. The items already removed
            // are reported separately in alreadyDeletedIds.
            return PreparedDelete(
                mediaIds = needGrant.map { it.first },
                uris = grantUris,
                consentMode = ConsentMode.WriteThenAppDelete,
                intentSender = MediaStore.createWriteRequest(resolver, grantUris).intentSender,
                alreadyDeletedIds = deleted,
            )
        }
        Log.i(TAG, "prepare createTrashRequest count=${uris.size}")
        /**
         * The true flag asks the system to move the items to the trash rather than remove them
         * permanently.
         */
        return PreparedDelete(
            mediaIds = mediaIds,
            uris = uris,
            consentMode = ConsentMode.SystemMediaStore,
            intentSender = MediaStore.createTrashRequest(resolver, uris, true).intentSender,
        )
    }

    /**
     * After a write grant, retries [ContentResolver.delete] per URI. Returns the URIs
     * for which at least one row was deleted.
     */
    fun deleteAsCallingApp(resolver: ContentResolver, uris: Collection<Uri>): List<Uri> {
        val deleted = mutableListOf<Uri>()
        // Canonicalizing and de-duplicating again lets callers pass raw URIs. The returned list
        // holds the canonical forms, which may differ from the URIs the caller passed in.
        for (uri in uris.map(::canonicalizeMediaUri).distinct()) {
            try {
                val rows = resolver.delete(uri, null, null)
                if (rows > 0) {
                    deleted.add(uri)
                    Log.i(TAG, "app-delete after grant ok uri=$uri rows=$rows")
                } else {
                    Log.w(TAG, "app-delete after grant rows=0 uri=$uri")
                }
            } catch (error: Throwable) {
                Log.w(TAG, "app-delete after grant failed uri=$uri", error)
            }
        }
        return deleted
    }

    /**
     * Rebuilds an image or video collection URI on the primary external volume from
     * the media database id; other URIs are returned unchanged.
     */
    internal fun canonicalizeMediaUri(uri: Uri): Uri {
        // VOLUME_EXTERNAL_PRIMARY exists only from API 29 (Q), so older devices keep the URI as
        // given.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return uri
        if (uri.authority != MediaStore.AUTHORITY) return uri
        val mediaId = uri.lastPathSegment?.toLongOrNull() ?: return uri
        val path = uri.path.orEmpty()
        // Video is checked first. Both "/images/" and the singular "/image/" count as image paths.
        return when {
            "/video/" in path -> ContentUrisWithVolume.video(mediaId)
            "/images/" in path || "/image/" in path -> ContentUrisWithVolume.image(mediaId)
            else -> uri
        }
    }

    private object ContentUrisWithVolume {
        fun image(id: Long): Uri =
            ContentUris.withAppendedId(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                id,
            )

        fun video(id: Long): Uri =
            ContentUris.withAppendedId(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                id,
            )
    }

    private const val TAG = "PhotoLibraryDelete"
}
