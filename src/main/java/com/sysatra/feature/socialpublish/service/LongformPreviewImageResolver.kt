/*
 * Turns an image asset id into a local photo ref, and then into a content Uri for preview.
 * localRef tries several matches in turn. uriForRef reads the ref as a media id and prefers a
 * stored record uri over a MediaStore images uri. uriForAssetId runs the two steps in that order.
 */
package com.sysatra.feature.socialpublish.service

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.ArticleImageAsset

object LongformPreviewImageResolver {

    fun localRef(
        imageAssetId: String?,
        pool: List<ArticleImageAsset>,
        orderedRefs: List<String>,
    ): String? {
        // A blank or whitespace-only id with no pool match gives null.
        val id = LongformArticlePasteFormatter.resolveAssetId(pool, imageAssetId)
            ?: imageAssetId?.trim()?.takeIf(String::isNotEmpty)
            ?: return null
        // The first match is by the asset id derived from each ref. Next is a direct ref match.
        // Last is the pool position, which assumes orderedRefs follows pool order.
        orderedRefs.firstOrNull { LongformArticleOrchestrator.assetIdForRef(it) == id }?.let { return it }
        if (orderedRefs.contains(id)) return id
        val poolIndex = pool.indexOfFirst { it.assetId == id }
        // For example, a match at pool index 2 returns orderedRefs[2], or null when fewer than
        // three refs exist.
        if (poolIndex >= 0) return orderedRefs.getOrNull(poolIndex)
        return null
    }

    fun photoMap(orderedRefs: List<String>): Map<String, String> =
        orderedRefs.associateBy { LongformArticleOrchestrator.assetIdForRef(it) }

    fun uriForRef(ref: String, records: List<LocalAssetEntity>): Uri? {
        // Only numeric refs resolve; "42" becomes media id 42, and "abc" gives null.
        val id = ref.toLongOrNull() ?: return null
        val record = records.firstOrNull { r -> r.mediaId == id }
        val recordUri = record?.uri?.trim().orEmpty()
        if (recordUri.isNotEmpty()) {
            // A parse failure returns null and does not fall back to MediaStore.
            return runCatching { Uri.parse(recordUri) }.getOrNull()
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    }

    fun uriForAssetId(
        imageAssetId: String?,
        pool: List<ArticleImageAsset>,
        orderedRefs: List<String>,
        records: List<LocalAssetEntity>,
    ): Uri? {
        val ref = localRef(imageAssetId, pool, orderedRefs) ?: return null
        return uriForRef(ref, records)
    }
}
