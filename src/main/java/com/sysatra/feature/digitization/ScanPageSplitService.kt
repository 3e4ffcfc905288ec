package com.sysatra.feature.digitization

import android.graphics.Bitmap
import java.util.UUID

/**
 * Decides whether a captured or imported image holds one photo or an album page with several,
 * and prepares the matching flow input.
 */
object ScanPageSplitService {

    sealed class Routing {
        /** One photo: it goes straight to the crop editor. */
        data class Single(val processed: ProcessedScan) : Routing()

        /** Two or more photos: the page goes to the album page review. */
        data class AlbumPage(val batch: ScanAlbumPageBatch) : Routing()
    }

    /** Long edge of each candidate's preview tile. */
    private const val CANDIDATE_PREVIEW_LONG_EDGE = 512

    /**
     * [seeds] are quads already locked by the camera; when empty, the photos are detected on
     * [image]. Fewer than two quads make a single scan, seeded with the one quad or the default
     * inset.
     */
    fun classify(image: Bitmap, frameCount: Int, seeds: List<NormalizedQuad> = emptyList()): Routing {
        val quads = seeds.ifEmpty { detectQuads(image) }
        if (quads.size < 2) {
            return Routing.Single(
                ProcessedScan(
                    sourceImage = image,
                    seed = quads.firstOrNull()?.clamped() ?: NormalizedQuad.defaultInset(),
                    frameCount = frameCount,
                ),
            )
        }
        val candidates = quads.map { quad ->
            val extracted = ScanImageProcessor.extractCandidateFromPage(image, quad)
            ScanPageCandidate(
                id = UUID.randomUUID().toString(),
                normalizedBounds = quad.clamped(),
                seedCorners = NormalizedQuad.defaultInset(0.04f),
                previewImage = ScanImageProcessor.scaleToMaxLongEdge(extracted, CANDIDATE_PREVIEW_LONG_EDGE),
            )
        }
        return Routing.AlbumPage(
            ScanAlbumPageBatch(
                pageImage = image,
                frameCount = frameCount,
                pixelSizeDescription = "${image.width}×${image.height}",
                candidates = candidates,
            ),
        )
    }

    private fun detectQuads(image: Bitmap): List<NormalizedQuad> {
        val detections = ScanMultiPhotoDetector.detect(image, preview = false, classify = true)
        return ScanMultiPhotoDetector.sortForDisplay(ScanMultiPhotoDetector.filterNMS(detections).map { it.quad })
    }
}
