/*
 * Turns an ordered list of photo refs and their metadata snapshots into one grouping request,
 * posts it with the caller's token and maps the reply to an extraction. Each ref is JPEG-encoded
 * and its pixel size is read back from the encoded bytes. Snapshots become per-ref capture time,
 * coordinates and place name. localFallback makes no network call and passes its inputs straight
 * to the local extractor.
 */
package com.sysatra.feature.socialpublish.service

import android.graphics.BitmapFactory
import com.sysatra.feature.socialpublish.domain.ArticlePhotoGrouping
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformGroupingExtractRequest
import com.sysatra.feature.socialpublish.domain.LongformGroupingExtraction
import com.sysatra.feature.socialpublish.domain.LongformGroupingExtractor
import com.sysatra.feature.socialpublish.domain.LongformGroupingPhotoMeta
import com.sysatra.feature.socialpublish.domain.LongformGroupingPhotoPayload
import com.sysatra.feature.socialpublish.domain.PhotoMetadataSnapshot
import com.sysatra.feature.socialpublish.domain.toExtraction
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 带图分组提取：由后端提取，另提供本机规则回退。
 */
@Singleton
class LongformGroupingExtractService @Inject constructor(
    private val client: ArticleDraftClient,
    private val imageEncoder: CloudVisionImageEncoder
) {
    /**
     * Exceptions from encoding or from the client are not caught here, so they reach the caller.
     */
    suspend fun extract(
        style: LongformArticleStyle,
        orderedRefs: List<String>,
        snaps: List<PhotoMetadataSnapshot>,
        sessionId: String,
        token: String
    ): LongformGroupingExtraction {
        // Keyed in orderedRefs order. Refs that fail to encode are left out, while photoRefs
        // still lists every ref, so photos can have fewer entries. A duplicate ref is kept once.
        val photos = orderedRefs.associateWith { ref ->
            val encoded = imageEncoder.encodeJPEG(ref) ?: return@associateWith null
            // Dimensions come from the encoded bytes, so width and height describe the JPEG that
            // is actually sent.
            val dims = jpegBounds(encoded.jpeg)
            LongformGroupingPhotoPayload(
                base64 = encoded.base64JPEG,
                width = dims.first,
                height = dims.second
            )
        }.filterValues { it != null }.mapValues { it.value!! }

        // Keyed by snap.ref, so if two snapshots share a ref, the later one wins. A null, zero or
        // negative takenAtMillis gives a null capturedAt. For example, 0 yields null rather than
        // the epoch instant string.
        val metas = snaps.associate { snap ->
            snap.ref to LongformGroupingPhotoMeta(
                capturedAt = snap.takenAtMillis?.takeIf { it > 0 }?.let { Instant.ofEpochMilli(it).toString() },
                lat = snap.latitude,
                lng = snap.longitude,
                placeName = snap.placeName
            )
        }

        // Metadata is not filtered to orderedRefs, so snapshots for refs outside that list are
        // still sent.
        val request = LongformGroupingExtractRequest(
            articleStyle = style.rawValue,
            photoRefs = orderedRefs,
            photos = photos,
            photoMetadata = metas,
            sessionId = sessionId
        )
        val response = client.extractGrouping(request, token)
        return response.toExtraction()
    }

    fun localFallback(
        style: LongformArticleStyle,
        snaps: List<PhotoMetadataSnapshot>,
        orderedRefs: List<String>
    ): ArticlePhotoGrouping? = LongformGroupingExtractor.autoGroupLocally(style, snaps, orderedRefs)

    private fun jpegBounds(jpeg: ByteArray): Pair<Int, Int> {
        // inJustDecodeBounds makes the decode fill only outWidth and outHeight, without allocating
        // pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
        // If the bytes cannot be decoded, the outputs are negative, so coercion turns the pair
        // into 0 by 0.
        return (options.outWidth.coerceAtLeast(0)) to (options.outHeight.coerceAtLeast(0))
    }
}
