package com.sysatra.app.indexing

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import com.sysatra.core.database.NormalizedFaceBox
import com.sysatra.feature.timeline.FaceQualityScorer
import com.sysatra.ml.mobilefacenet.FaceLandmarkAligner
import com.sysatra.ml.mobilefacenet.SFaceEncoder
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max

@Singleton
class FaceDetectionService @Inject constructor(
    private val faceEncoder: SFaceEncoder
) {
    // FAST: cheap detector used for the common case. Tracking is enabled; classification is off.
    //
    // LANDMARK_MODE_ALL is enabled so faces can be aligned from their landmarks
    // (see alignedOrBboxCrop) before running the embedding encoder. The DetectedFace payload
    // itself contains no landmarks.
    private val fastDetector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .enableTracking()
            .build()
    )

    // ACCURATE: lazily constructed (first use only). Used when the caller prefers accuracy, or as a
    // retry when FAST detects zero faces and shouldRetryAccurate agrees.
    private val accurateDetector: FaceDetector by lazy {
        // Unlike the FAST client, this one has no tracking enabled.
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                .build()
        )
    }

    // `highResProvider` lets the caller supply a higher-resolution decode of the same photo; faces
    // that FaceHiResReembed flags as small are re-embedded on a crop of that source
    // (see upgradeSmallFaceEmbeddings). The provider is only invoked when such a face exists.
    suspend fun detectFacesForClustering(
        bitmap: Bitmap,
        highResProvider: (suspend () -> Bitmap?)? = null,
        preferAccurate: Boolean = false,
        shouldRetryAccurate: (suspend () -> Boolean)? = null
    ): List<DetectedFace> {
        // Without a loaded encoder, no embedding can be produced, so detection is skipped
        // entirely.
        if (!faceEncoder.isLoaded()) return emptyList()
        val t0 = SystemClock.elapsedRealtime()

        val detector = if (preferAccurate) accurateDetector else fastDetector
        val timeout = if (preferAccurate) ACCURATE_DETECT_TIMEOUT_MS else FAST_DETECT_TIMEOUT_MS
        val fastDetected = detectAndEncode(bitmap, detector, timeout)

        // An ACCURATE retry happens only after an empty FAST pass. An empty result from a
        // preferred ACCURATE pass is returned as is.
        val detected = if (fastDetected.isNotEmpty()) {
            fastDetected
        } else if (preferAccurate) {
            fastDetected
        } else {
            // The caller's predicate decides whether an empty FAST result is worth an ACCURATE retry.
            val shouldRetry = shouldRetryAccurate?.invoke() ?: false
            if (shouldRetry) {
                Log.i(PERF_TAG, "ACCURATE-RETRY after empty FAST")
                detectAndEncode(bitmap, accurateDetector, ACCURATE_DETECT_TIMEOUT_MS)
            } else {
                fastDetected
            }
        }

        if (detected.isEmpty()) {
            logSlowIfNeeded(t0, 0, 0)
            return emptyList()
        }

        val faces = detected

        // Overlapping detections are merged before the high-res step, so duplicates are not
        // re-embedded twice.
        val finalFaces = FaceBBoxMath.consolidateOverlapping(faces)
        // Small faces: re-embed on a higher-resolution crop when the caller can provide one.
        val result = upgradeSmallFaceEmbeddings(bitmap, finalFaces, highResProvider)
        // Both counts are logged: detections before merging, faces after.
        logSlowIfNeeded(t0, detected.size, result.size)
        return result
    }

    /**
     * Re-encodes ONE known face region and returns the embedding only when the best-overlapping
     * detected face has an IoU of at least 0.6 with [box]; otherwise returns null.
     */
    suspend fun encodeAnchoredFace(
        bitmap: Bitmap,
        box: NormalizedFaceBox
    ): FloatArray? {
        if (!faceEncoder.isLoaded() || !box.isValid() || bitmap.width <= 0 || bitmap.height <= 0) return null
        // Maps a pixel box to fractions of the bitmap size. Example: left = 100 on a width of 1000
        // gives 0.1.
        fun RectF.toNormalized() = NormalizedFaceBox(
            left = left / bitmap.width.toFloat(),
            top = top / bitmap.height.toFloat(),
            right = right / bitmap.width.toFloat(),
            bottom = bottom / bitmap.height.toFloat()
        )
        val faces = detectAndEncode(bitmap, fastDetector, FAST_DETECT_TIMEOUT_MS)
        val match = faces.maxByOrNull { face ->
            FaceContinuity.intersectionOverUnion(
                box,
                face.boundingBox.toNormalized()
            )
        } ?: return null
        // maxByOrNull always yields a face when any exist, so the IoU is checked again against the
        // 0.6 floor.
        if (FaceContinuity.intersectionOverUnion(box, match.boundingBox.toNormalized()) < 0.6f) return null
        return match.embedding
    }

    /**
     * Detect faces in [bitmap] and encode each into a [FloatArray] embedding.
     *
     * If the detector finds no faces — or fails / times out — this returns an
     * empty list so the caller can continue without face embeddings.
     */
    private suspend fun detectAndEncode(
        bitmap: Bitmap,
        detector: FaceDetector,
        timeoutMs: Long
    ): List<DetectedFace> {
        // Rotation 0 means the bitmap is passed to the detector as is, so it must already be
        // upright.
        val image = InputImage.fromBitmap(bitmap, 0)

        // Bound the detection time; a timeout or failure is treated as no result.
        val faces = try {
            // A timeout and a detector exception both become null, and both are logged as a
            // timeout below.
            withTimeoutOrNull(timeoutMs) { detector.process(image).await() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) { null }
        if (faces == null) {
            Log.w(PERF_TAG, "detect timeout ${timeoutMs}ms ${bitmap.width}x${bitmap.height}")
            return emptyList()
        }

        if (faces.isEmpty()) return emptyList()

        // Converting to Float before multiplying avoids Int overflow on very large bitmaps.
        val totalArea = bitmap.width.toFloat() * bitmap.height.toFloat()
        if (totalArea <= 0f) return emptyList()

        val detected = mutableListOf<DetectedFace>()
        for (face in faces) {
            val box = face.boundingBox ?: continue
            if (!isBoundingBoxInBounds(box, bitmap.width, bitmap.height)) continue

            // Reject detections that are implausibly small in absolute pixels before they ever
            // reach the area-ratio gate.
            val boxWidth = box.width().toFloat()
            val boxHeight = box.height().toFloat()
            if (boxWidth < MIN_BOX_DIMENSION_PX || boxHeight < MIN_BOX_DIMENSION_PX) continue

            // Example: a 64x64 box on a 1000x1000 image gives 4096 / 1,000,000 = 0.0041 and
            // passes; a 32x32 box passes the pixel gate but gives 0.001 and is dropped.
            val areaRatio = (boxWidth * boxHeight) / totalArea
            // Reject faces that cover too small a fraction of the image.
            if (areaRatio < MIN_FACE_AREA_RATIO) continue

            // Quality combines face size with head pose; computed in FaceQualityScorer.
            val score = FaceQualityScorer.qualityScore(
                areaRatio = areaRatio,
                yawDegrees = face.headEulerAngleY,
                rollDegrees = face.headEulerAngleZ
            )

            // Discard very poor faces early, before paying for embedding extraction.
            if (score < MIN_FACE_QUALITY_SCORE) continue

            // Prefer alignment when landmarks are available; fall back to bbox crop otherwise.
            val faceBitmap = alignedOrBboxCrop(bitmap, face, box) ?: continue
            val embedding = try {
                faceEncoder.encodeFace(faceBitmap).values
            } catch (_: Throwable) {
                // Per-face isolation: a single bad crop/model failure must not void the whole
                // photo's face results.
                null
            } finally {
                // Bitmap.createBitmap can hand back the source bitmap itself when the crop covers
                // it unchanged, so the identity check keeps the caller's bitmap from being
                // recycled here.
                if (faceBitmap != bitmap) faceBitmap.recycle()
            }
            if (embedding != null) {
                detected += DetectedFace(RectF(box), score, embedding)
            }
        }

        return detected
    }

    /**
     * Small-face re-embedding. Runs ONLY when [highResProvider] is supplied, at least one detected
     * face qualifies per [FaceHiResReembed.shouldReembed], and the provider yields a larger bitmap
     * than [base]. Each qualifying face gets its embedding replaced by one computed on a crop of
     * the higher-resolution source (bbox and quality are kept). The high-res bitmap is recycled
     * afterwards.
     */
    private suspend fun upgradeSmallFaceEmbeddings(
        base: Bitmap,
        faces: List<DetectedFace>,
        highResProvider: (suspend () -> Bitmap?)?
    ): List<DetectedFace> {
        if (highResProvider == null) return faces
        if (faces.isEmpty()) return faces
        // This runs before the provider is called, so no high-res decode is requested unless some
        // face qualifies.
        if (faces.none { FaceHiResReembed.shouldReembed(it.boundingBox) }) return faces

        // A provider that throws or returns null leaves every face with its original embedding.
        val hi = runCatching { highResProvider() }.getOrNull() ?: return faces
        // Returning before the try keeps the finally from recycling base when the provider hands
        // back the same instance.
        if (hi === base) return faces
        try {
            // This check sits inside the try so hi is recycled even when it turns out not to be
            // larger. Only the longest sides are compared: base 1024x768 against hi 2048x1536
            // gives 2048 > 1024, so faces are re-embedded.
            if (max(hi.width, hi.height) <= max(base.width, base.height)) return faces
            var upgraded = 0
            val result = faces.map { face ->
                if (!FaceHiResReembed.shouldReembed(face.boundingBox)) return@map face
                // A null result keeps the face's original embedding rather than dropping the face.
                val embedding = reembedOnHighRes(base, hi, face.boundingBox)
                if (embedding != null) {
                    upgraded++
                    face.copy(embedding = embedding)
                } else face
            }
            if (upgraded > 0) {
                Log.i(
                    PERF_TAG,
                    "HIRES-REEMBED upgraded=$upgraded of ${faces.size} " +
                        "base=${base.width}x${base.height} hi=${hi.width}x${hi.height}"
                )
            }
            return result
        } finally {
            if (!hi.isRecycled) hi.recycle()
        }
    }

    /**
     * Embed the face whose hint ([hintOnBase], in [base] coordinates) lies on a padded crop taken
     * from [highRes]. Returns null if no face with a non-empty embedding is detected on the crop.
     */
    private suspend fun reembedOnHighRes(
        base: Bitmap,
        highRes: Bitmap,
        hintOnBase: RectF
    ): FloatArray? {
        val hintOnHi = FaceHiResReembed.mapBoxToHighRes(
            hintOnBase, base.width, base.height, highRes.width, highRes.height
        )
        val cropRect = FaceHiResReembed.expandedCropRect(hintOnHi, highRes.width, highRes.height)
            ?: return null
        val crop = Bitmap.createBitmap(highRes, cropRect.left, cropRect.top, cropRect.width(), cropRect.height())
        return try {
            // The crop passes the same size, area-ratio and quality gates, with the area ratio
            // measured against the crop rather than the full photo.
            val croppedFaces = detectAndEncode(crop, fastDetector, FAST_DETECT_TIMEOUT_MS)
            // Select the detection with the largest box area on the crop.
            val selected = croppedFaces.maxByOrNull { face ->
                face.boundingBox.width() * face.boundingBox.height()
            } ?: return null
            val embedding = selected.embedding
            // An empty embedding counts as failure, so the caller keeps the base-resolution
            // embedding.
            if (embedding.isNotEmpty()) {
                embedding
            } else {
                null
            }
        } finally {
            // The crop can be highRes itself when cropRect spans the whole image; highRes is
            // recycled by the caller's finally, not here.
            if (crop !== highRes && !crop.isRecycled) crop.recycle()
        }
    }

    private fun logSlowIfNeeded(startedAtMs: Long, faceCount: Int, encoded: Int) {
        val elapsed = SystemClock.elapsedRealtime() - startedAtMs
        if (elapsed < SLOW_LOG_THRESHOLD_MS) return
        Log.i(PERF_TAG, "detectFaces slow ${elapsed}ms observations=$faceCount encoded=$encoded")
    }

    /**
     * Try to produce an aligned crop using the face's landmarks. Falls back to a plain bbox crop
     * when the required landmarks aren't present or alignment fails.
     */
    private fun alignedOrBboxCrop(bitmap: Bitmap, face: Face, box: Rect): Bitmap? {
        val sourcePoints = landmarkPoints(face)
        if (sourcePoints != null) {
            val aligned = FaceLandmarkAligner.alignedCrop(bitmap, sourcePoints)
            if (aligned != null) return aligned
        }
        return cropFace(bitmap, box)
    }

    private fun landmarkPoints(face: Face): List<PointF>? {
        // A single missing landmark sends the face to the bounding-box crop instead of alignment.
        val leftEye = face.getLandmark(FaceLandmark.LEFT_EYE)?.position ?: return null
        val rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position ?: return null
        val noseBase = face.getLandmark(FaceLandmark.NOSE_BASE)?.position ?: return null
        val leftMouth = face.getLandmark(FaceLandmark.MOUTH_LEFT)?.position ?: return null
        val rightMouth = face.getLandmark(FaceLandmark.MOUTH_RIGHT)?.position ?: return null
        // The order left eye, right eye, nose base, left mouth, right mouth is positional;
        // FaceLandmarkAligner receives it as a plain list, so it must not change.
        return listOf(
            PointF(leftEye.x, leftEye.y),
            PointF(rightEye.x, rightEye.y),
            PointF(noseBase.x, noseBase.y),
            PointF(leftMouth.x, leftMouth.y),
            PointF(rightMouth.x, rightMouth.y)
        )
    }

    private fun isBoundingBoxInBounds(box: Rect, imageWidth: Int, imageHeight: Int): Boolean {
        // A 1-pixel overhang past each edge is tolerated; cropFace clamps the box back inside the
        // bitmap.
        return box.left >= -1 &&
            box.top >= -1 &&
            box.right <= imageWidth + 1 &&
            box.bottom <= imageHeight + 1 &&
            box.width() > 0 &&
            box.height() > 0
    }

    /**
     * Crop the face region from the bitmap, clamped to the bitmap bounds.
     * Returns null if the crop would be empty or invalid.
     */
    private fun cropFace(bitmap: Bitmap, box: Rect): Bitmap? {
        // Clamping keeps every crop at least 1x1 inside the bitmap. Example: box.left = -1 becomes
        // 0, and box.right = width + 1 becomes width.
        val left = box.left.coerceIn(0, bitmap.width - 1)
        val top = box.top.coerceIn(0, bitmap.height - 1)
        val right = box.right.coerceIn(left + 1, bitmap.width)
        val bottom = box.bottom.coerceIn(top + 1, bitmap.height)
        val cropWidth = right - left
        val cropHeight = bottom - top
        if (cropWidth <= 0 || cropHeight <= 0) return null
        return Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight)
    }

    companion object {
        private const val PERF_TAG = "FaceDetectPerf"

        private const val FAST_DETECT_TIMEOUT_MS = 4_000L
        private const val ACCURATE_DETECT_TIMEOUT_MS = 8_000L
        private const val SLOW_LOG_THRESHOLD_MS = 250L

        // Minimum face bbox dimension in absolute pixels before we'll embed it.
        private const val MIN_BOX_DIMENSION_PX = 32f

        // Minimum fraction of the full image area for a detected face to be stored.
        private const val MIN_FACE_AREA_RATIO = 0.003f

        // Minimum quality score for a face to be embedded at all.
        private const val MIN_FACE_QUALITY_SCORE = 0.02f
    }
}
