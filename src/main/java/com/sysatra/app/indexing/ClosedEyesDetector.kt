/*
 * Runs ML Kit face detection on a bitmap and reports whether any detected face has an eye that
 * looks closed. The detector is built once per instance in fast mode with classification turned
 * on, which supplies the eye-open probabilities.
 */
package com.sysatra.app.indexing

import android.graphics.Bitmap

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.tasks.await

/**
 * Lightweight check for obviously closed eyes on an in-memory [Bitmap].
 */
@Singleton
class ClosedEyesDetector @Inject constructor() {
    private val detector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .build(),
    )

    /** True when [bitmap] contains at least one face with an eye open probability below [EYE_OPEN_THRESHOLD]. */
    suspend fun hasClosedEyes(bitmap: Bitmap): Boolean {
        val image = InputImage.fromBitmap(bitmap, 0)
        // A detection failure counts as no faces, so the result is false rather than an exception.
        val faces = runCatching { detector.process(image).await() }.getOrElse { emptyList() }
        if (faces.isEmpty()) return false
        // A face with left 0.3 and right 0.9 counts, since one eye below 0.4 is enough. Null
        // probabilities are ignored.
        return faces.any { face ->
            val left = face.leftEyeOpenProbability
            val right = face.rightEyeOpenProbability
            (left != null && left < EYE_OPEN_THRESHOLD) ||
                (right != null && right < EYE_OPEN_THRESHOLD)
        }
    }

    companion object {
        const val EYE_OPEN_THRESHOLD = 0.4f
    }
}
