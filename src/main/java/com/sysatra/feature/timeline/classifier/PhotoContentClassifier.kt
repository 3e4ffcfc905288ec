/*
 * Produces a PhotoContentProfile for one photo by collecting signals and passing them to
 * PhotoContentScorer. classify first builds base signals from item metadata, the EXIF signature
 * and a blank-surface ink test. It then takes one of three routes: an early score from the base
 * signals for screenshots or ink marks, a cheap route that samples scene labels and faces, or the
 * full ML Kit bundle for images whose dimensions pass shouldRunDetailedCaptureAnalysis. The ML Kit
 * clients are created once for this singleton and reused across calls. The vision geometry is
 * normalized to the 0..1 range of the bitmap, so text, barcode and rectangle boxes are compared
 * against fixed fractional thresholds.
 */
package com.sysatra.feature.timeline.classifier

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri

import com.sysatra.core.model.MediaPhotoItem
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * 本地多信号分类器。
 *
 * 组合系统分类、ML Kit 标签、中英文 OCR、条码、人脸与物理相册版式。
 */
@Singleton
class PhotoContentClassifier @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * The Chinese recognizer is used whenever Chinese OCR is preferred, the camera signature is
     * missing, or the scene looks document-like; otherwise the Latin recognizer is used.
     */
    private val textRecognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    private val latinTextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val barcodeScanner = BarcodeScanning.getClient()
    private val faceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .build()
    )
    /**
     * Labels below 0.2 confidence are dropped here, so SceneLabelScorer never sees them.
     */
    private val imageLabeler = ImageLabeling.getClient(
        ImageLabelerOptions.Builder().setConfidenceThreshold(0.2f).build()
    )

    /**
     * Runs on Dispatchers.Default. The caller keeps ownership of bitmap, because this class
     * recycles only the scaled copies it creates itself.
     */
    suspend fun classify(
        bitmap: Bitmap,
        item: MediaPhotoItem,
        relativePath: String? = null,
        contentResolver: ContentResolver = context.contentResolver,
        preferChineseOcr: Boolean = true
    ): PhotoContentProfile = withContext(Dispatchers.Default) {
        val uri = Uri.parse(item.uri)
        val legacyScreenshot = ScreenshotDetector.isScreenshot(item, relativePath)
        val mediaSubtypes = ScreenshotDetector.mediaSubtypesRaw(item, relativePath)
        val exif = PhotoExifReader.readSignature(contentResolver, uri)
        val hasBlankInkMark = hasBlankSurfaceInkMark(bitmap)
        // Each pixel dimension takes the larger of the stored metadata and the decoded bitmap, so
        // an item width of 0 with a 512-wide bitmap gives 512.
        val baseSignals = PhotoContentSignals.base(
            pixelWidth = item.width.coerceAtLeast(bitmap.width),
            pixelHeight = item.height.coerceAtLeast(bitmap.height),
            mediaSubtypesRaw = mediaSubtypes,
            photoKitScreenshot = legacyScreenshot,
            blankSurfaceInk = hasBlankInkMark,
            exifCameraSignatureMissing = !exif.hasCameraSignature,
            nonAppleSoftware = exif.nonAppleSoftware
        )

        // Screenshots and blank surfaces with ink marks are scored from the base signals alone,
        // and no ML Kit pass runs for them.
        if (legacyScreenshot || hasBlankInkMark) {
            return@withContext PhotoContentScorer.score(baseSignals).toProfile()
        }

        // 基础信号已要求只做轻量场景采样时，直接使用场景分数与人脸数量。
        if (baseSignals.cheapOnlyScene) {
            val scene = sceneScores(bitmap)
            val faceCount = cheapFaceCount(bitmap)
            val cheapSignals = baseSignals
                .withCheapScene(scene.memory, scene.document)
                .withCheapFaceCount(faceCount)
            // The pixel-only UI chrome scores are merged only when the EXIF camera signature is
            // missing; see applyCheapUIChromeIfNeeded.
            return@withContext PhotoContentScorer.score(
                applyCheapUIChromeIfNeeded(cheapSignals, bitmap, !exif.hasCameraSignature)
            ).toProfile()
        }

        val useDetailedAnalysis = shouldRunDetailedCaptureAnalysis(item, bitmap)
        if (useDetailedAnalysis) {
            // 尺寸可靠的拍摄照片执行本地多信号分析。
            val vision = runMlKitBundle(bitmap, preferChineseOcr, exif.hasCameraSignature)
            return@withContext PhotoContentScorer.score(baseSignals.withVision(vision)).toProfile()
        }

        // 缩略图或缺少可靠尺寸的图片只采样场景证据，人脸也使用真实缩放后的轻量探测。
        val scene = sceneScores(bitmap)
        val faceCount = cheapFaceCount(bitmap)
        // Rebuilds the same base signals but forces cheapOnlyScene to true, so the scorer treats
        // this scene evidence as sampled rather than fully analyzed.
        val cheapSignals = PhotoContentSignals.base(
            pixelWidth = item.width.coerceAtLeast(bitmap.width),
            pixelHeight = item.height.coerceAtLeast(bitmap.height),
            mediaSubtypesRaw = mediaSubtypes,
            photoKitScreenshot = legacyScreenshot,
            blankSurfaceInk = hasBlankInkMark,
            exifCameraSignatureMissing = !exif.hasCameraSignature,
            nonAppleSoftware = exif.nonAppleSoftware
        )
            .copy(cheapOnlyScene = true)
            .withCheapScene(scene.memory, scene.document)
            .withCheapFaceCount(faceCount)
        return@withContext PhotoContentScorer.score(
            applyCheapUIChromeIfNeeded(cheapSignals, bitmap, !exif.hasCameraSignature)
        ).toProfile()
    }

    /**
     * A detector failure yields 0 faces. The thumbnail is recycled only after await has returned,
     * and only if it is a new bitmap.
     */
    internal suspend fun cheapFaceCount(bitmap: Bitmap): Int {
        val faceInput = cheapFaceThumbnail(bitmap)
        val count = runCatching {
            faceDetector.process(InputImage.fromBitmap(faceInput, 0)).await().size
        }.getOrDefault(0)
        if (faceInput !== bitmap) faceInput.recycle()
        return count
    }

    /** 把长边缩放到不超过 CHEAP_FACE_MAX_SIDE，避免高分辨率图片直接进入检测器。 */
    private fun cheapFaceThumbnail(bitmap: Bitmap): Bitmap {
        val inputWidth = bitmap.width
        val inputHeight = bitmap.height
        val longestSide = max(inputWidth, inputHeight)
        if (longestSide <= CHEAP_FACE_MAX_SIDE) return bitmap

        // With a 4000x3000 input, the scale is 320/4000 = 0.08, giving 320x240. coerceAtLeast(1)
        // keeps a very thin side from rounding down to a zero-sized bitmap.
        val scale = CHEAP_FACE_MAX_SIDE.toFloat() / longestSide
        return Bitmap.createScaledBitmap(
            bitmap,
            (inputWidth * scale).toInt().coerceAtLeast(1),
            (inputHeight * scale).toInt().coerceAtLeast(1),
            false
        )
    }

    internal suspend fun sceneScores(bitmap: Bitmap): SceneLabelScorer.SceneScores {
        // If labeling fails, the scorer receives an empty list instead of an exception.
        val sceneLabels = runCatching {
            imageLabeler.process(InputImage.fromBitmap(bitmap, 0)).await()
        }.getOrNull().orEmpty()
        return SceneLabelScorer.score(sceneLabels.map { it.text to it.confidence })
    }

    /**
     * The analyzers list records each pass that produced a result, in the order classify, ocr,
     * barcode, face, uiChrome, rectangles. A pass that failed is simply absent from the list.
     */
    internal suspend fun runMlKitBundle(
        bitmap: Bitmap,
        preferChineseOcr: Boolean = true,
        hasCameraSignature: Boolean = true
    ): PhotoContentVisionSignals {
        val analyzers = mutableListOf<String>()
        val input = InputImage.fromBitmap(bitmap, 0)
        val labels = runCatching { imageLabeler.process(input).await() }.getOrNull()
        val scenes = SceneLabelScorer.score(labels.orEmpty().map { it.text to it.confidence })
        if (labels != null) analyzers += "classify"
        // The recognizer chosen here is also reused below for the top and bottom band OCR.
        val recognizer = if (preferChineseOcr || !hasCameraSignature || scenes.document >= DOCUMENT_SCENE_FOR_CHINESE) {
            textRecognizer
        } else {
            latinTextRecognizer
        }
        val text = runCatching { recognizer.process(input).await() }.getOrNull()
        if (text != null) analyzers += "ocr"

        // Clamping to 1 prevents division by zero when the bounding boxes are normalized.
        val width = bitmap.width.toFloat().coerceAtLeast(1f)
        val height = bitmap.height.toFloat().coerceAtLeast(1f)
        val safeLeft = width * 0.10f
        val safeTop = height * 0.10f
        val safeRight = width * 0.90f
        val safeBottom = height * 0.90f

        // Because safeLeft / width is 0.10, a box counts only if it lies entirely within
        // 0.10..0.90 on both axes, which is the central 80% region.
        fun RectF.isInsideSafeArea(): Boolean {
            return left >= safeLeft / width
                && top >= safeTop / height
                && right <= safeRight / width
                && bottom <= safeBottom / height
        }

        var safeAreaLineCount = 0
        var safeAreaCoverage = 0.0
        var longDigitRun = false
        // Block-level boxes feed the mask and rectangle estimators, while the loop below counts
        // individual lines.
        val observedFrames = text?.textBlocks.orEmpty().mapNotNull { it.boundingBox }.map { box ->
            RectF(
                box.left / width,
                box.top / height,
                box.right / width,
                box.bottom / height
            )
        }
        val safeAreaFrames = observedFrames.filter { it.isInsideSafeArea() }
        text?.textBlocks.orEmpty().forEach { block ->
            block.lines.forEach { line ->
                val box = line.boundingBox ?: return@forEach
                val normalizedBox = RectF(
                    box.left / width,
                    box.top / height,
                    box.right / width,
                    box.bottom / height
                )
                if (normalizedBox.isInsideSafeArea()) {
                    safeAreaLineCount += 1
                    // Coverage sums the normalized area of each line, so overlapping lines are
                    // counted twice.
                    safeAreaCoverage += normalizedBox.width() * normalizedBox.height()
                }
                if (line.text.containsLongDigitRun()) {
                    longDigitRun = true
                }
            }
        }
        // Example: three safe-area lines of 0.30 x 0.06 each cover 0.054, which makes the page
        // dense (at least 2 lines and at least 0.05). The same page also falls in the sparse range
        // of 1..6 lines and 0.012 to under 0.09 coverage, because the two flags are not exclusive.
        val hasDenseTextPage = safeAreaLineCount >= 8 || (safeAreaLineCount >= 2 && safeAreaCoverage >= 0.05)
        val hasSparseTextPage = safeAreaLineCount in 1..6 &&
            safeAreaCoverage >= SPARSE_TEXT_MIN_COVERAGE &&
            safeAreaCoverage < SPARSE_TEXT_MAX_COVERAGE
        val textMask = DocumentSignalEstimator.combinedDocumentMask(
            textMask = DocumentSignalEstimator.estimateMaskFromTextBlocks(
                observedFrames,
                safeAreaFrames
            ),
            paperMask = DocumentSignalEstimator.estimatePaperMask(bitmap),
            textCoverage = safeAreaCoverage,
            textRegionCount = safeAreaLineCount
        )
        val detectedRectangleFrames = DocumentSignalEstimator.detectRectangleFrames(
            bitmap,
            observedFrames
        )

        // 相机拍摄且缺少文档场景与文字证据时跳过条码扫描。
        val shouldScanBarcodes = !hasCameraSignature ||
            scenes.document >= 0.35 ||
            safeAreaLineCount >= 2 ||
            hasDenseTextPage
        val barcodes = if (shouldScanBarcodes) {
            runCatching { barcodeScanner.process(input).await() }.getOrNull().orEmpty()
        } else {
            emptyList()
        }
        // A barcode counts only if its format is in this set and its box covers at least
        // MINIMUM_CODE_AREA. For example, a 100x100 code on a 1000x800 image covers 0.0125 and is
        // ignored.
        val barcodeSignal = barcodes.any { barcode ->
            barcode.format in setOf(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_PDF417,
                Barcode.FORMAT_AZTEC,
                Barcode.FORMAT_DATA_MATRIX
            ) &&
                barcode.boundingBox
                    ?.let { (it.width() * it.height()).toDouble() / (width * height) >= MINIMUM_CODE_AREA }
                    ?: false
        }
        if (barcodeSignal) analyzers += "barcode"

        val faces = runCatching { faceDetector.process(input).await() }.getOrNull()
        val detectedFaceCount = faces?.size ?: 0
        if (faces != null) analyzers += "face"

        val uiPixelScores = UIChromeAnalyzer.pixelBandScores(bitmap)
        // Top and bottom band OCR reuse the same recognizer. A failure in either band yields an
        // empty line list rather than aborting the analysis.
        val topOcrLines = runCatching {
            recognizer.process(InputImage.fromBitmap(UIChromeAnalyzer.cropTopBand(bitmap), 0)).await()
        }.getOrNull()?.textBlocks.orEmpty().flatMap { it.lines }.map { it.text }

        val bottomOcr = runCatching {
            recognizer.process(InputImage.fromBitmap(UIChromeAnalyzer.cropBottomBand(bitmap), 0)).await()
        }.getOrNull()
        val bottomOcrLines = bottomOcr?.textBlocks.orEmpty().flatMap { it.lines }.map { it.text }
        // Each center is the line's horizontal midpoint divided by the full bitmap width.
        val bottomOcrCenters = bottomOcr?.textBlocks.orEmpty()
            .flatMap { it.lines }
            .mapNotNull { line ->
                line.boundingBox?.let { (it.left + it.right) / 2f / width }
            }
        val uiScores = UIChromeAnalyzer.mergeScores(
            pixelTop = uiPixelScores.first,
            pixelBottom = uiPixelScores.second,
            topOcr = UIChromeAnalyzer.ocrTopScore(topOcrLines),
            bottomOcr = UIChromeAnalyzer.ocrBottomScore(bottomOcrLines.size, bottomOcrCenters)
        )
        // uiChrome is appended unconditionally, unlike the other analyzers, because the pixel band
        // scores never depend on a detector result.
        analyzers += "uiChrome"

        val hasPhysicalAlbumLayout = physicalAlbumLayout(detectedRectangleFrames)
        if (detectedRectangleFrames.isNotEmpty()) analyzers += "rectangles"
        // The arguments are positional, so their order must match the PhotoContentVisionSignals
        // constructor. The last argument is the width/height aspect ratio.
        return PhotoContentVisionSignals(
            safeAreaCoverage,
            safeAreaLineCount,
            hasDenseTextPage,
            hasSparseTextPage,
            textMask.full,
            textMask.center,
            barcodeSignal,
            hasPhysicalAlbumLayout,
            longDigitRun,
            scenes.memory,
            scenes.document,
            detectedRectangleFrames,
            scenes.topLabels,
            scenes.topSceneLabels,
            detectedFaceCount,
            uiScores.topChromeScore,
            uiScores.bottomChromeScore,
            uiScores.screenLikeScore,
            analyzers,
            (width / height).toDouble()
        )
    }

    internal fun applyCheapUIChromeIfNeeded(
        signals: PhotoContentSignals,
        bitmap: Bitmap,
        exifMissing: Boolean
    ): PhotoContentSignals {
        if (!exifMissing) return signals
        return signals.withCheapUIChrome(UIChromeAnalyzer.scoresFromPixelsOnly(bitmap))
    }

    /**
     * Examples: a 4032x3024 image has ratio 1.33 and passes; 300x200 fails because its long side
     * is below 480; an 8000x2000 panorama has ratio 4.0 and fails. Here the screenshot check is
     * made without relativePath.
     */
    internal fun shouldRunDetailedCaptureAnalysis(item: MediaPhotoItem, bitmap: Bitmap): Boolean {
        if (ScreenshotDetector.isScreenshot(item)) return false
        val longSide = maxOf(item.width, item.height).coerceAtLeast(max(bitmap.width, bitmap.height))
        val shortSide = minOf(item.width, item.height).coerceAtLeast(min(bitmap.width, bitmap.height))
        if (longSide < 480 || shortSide <= 0 || (longSide.toDouble() / shortSide) !in 1.0..3.4) return false
        return true
    }

    /**
     * Returns true if the text has 8 or more digits in total, a single digit run of length 8 or
     * more, or at least two 4-digit groups. For example, "A12345678" returns true and "No. 1234"
     * returns false.
     */
    private fun String.containsLongDigitRun(): Boolean {
        var digitCount = 0
        forEach { if (it.isDigit()) digitCount += 1 }
        if (digitCount >= 8) return true
        if (Regex("\\D+").split(this).any { it.length >= 8 }) return true
        return Regex("\\D+").split(this).count { it.length == 4 } >= 2
    }

    /**
     * Samples a 96x96 luminance grid of 9216 values. For example, 5000 bright pixels (54%) and 300
     * dark pixels (3.3%) satisfy both limits, so the image is treated as a blank surface with an
     * ink mark.
     */
    internal fun hasBlankSurfaceInkMark(bitmap: Bitmap): Boolean {
        val pixels = downsampleLuminance(bitmap, 96) ?: return false
        if (pixels.isEmpty()) return false
        val brightRatio = pixels.count { it > 0.80 }.toDouble() / pixels.size
        val darkRatio = pixels.count { it < 0.34 }.toDouble() / pixels.size
        return brightRatio >= 0.48 && darkRatio in 0.01..0.30
    }

    private fun downsampleLuminance(bitmap: Bitmap, size: Int): DoubleArray? {
        // The image is stretched to a size x size square regardless of its aspect ratio, so only
        // the pixel proportions matter to the callers.
        val thumb = Bitmap.createScaledBitmap(bitmap, size, size, false)
        val pixels = IntArray(size * size)
        thumb.getPixels(pixels, 0, size, 0, 0, size, size)
        if (thumb != bitmap) thumb.recycle()
        // Uses the standard 0.299/0.587/0.114 luma weighting, producing values in 0..1.
        return DoubleArray(pixels.size) { index ->
            val pixel = pixels[index]
            Color.red(pixel) / 255.0 * 0.299 +
                Color.green(pixel) / 255.0 * 0.587 +
                Color.blue(pixel) / 255.0 * 0.114
        }
    }

    /**
     * An album layout means either two or more prominent frames with at least one pair that does
     * not overlap, or exactly one prominent frame inset from every edge.
     */
    private fun physicalAlbumLayout(frames: List<RectF>): Boolean {
        val prominentFrames = prominentPhotoFrames(frames)
        return when {
            prominentFrames.size >= 2 && hasMultipleSeparateFrames(prominentFrames) -> true
            prominentFrames.size == 1 -> isInsetPhotoFrame(prominentFrames.single())
            else -> false
        }
    }

    /**
     * Keeps frames covering 6% to 78% of the image whose aspect ratio, in either orientation, is
     * at most 2.5. For example, a 0.4 x 0.3 frame has area 0.12 and aspect 1.33, so it is kept.
     */
    private fun prominentPhotoFrames(observations: List<RectF>): List<RectF> {
        return observations.filter { box ->
            val normalizedArea = box.width() * box.height()
            if (normalizedArea < 0.06f || normalizedArea > 0.78f) return@filter false
            var aspect = box.width() / box.height()
            if (!(aspect >= 1f)) aspect = 1f / aspect
            !(aspect > 2.5f)
        }
    }

    /**
     * Returns true as soon as any single pair is found to be separate, rather than requiring all
     * frames to be separate.
     */
    private fun hasMultipleSeparateFrames(frames: List<RectF>): Boolean {
        for (firstIndex in frames.indices) {
            for (secondIndex in firstIndex + 1 until frames.size) {
                if (!framesOverlap(frames[firstIndex], frames[secondIndex])) return true
            }
        }
        return false
    }

    /**
     * Overlap is measured against the smaller frame. For example, a 0.4 x 0.4 and a 0.2 x 0.2
     * frame sharing a 0.1 x 0.2 region give 0.02 / 0.04 = 0.5, which exceeds 0.35 and counts as
     * overlapping.
     */
    private fun framesOverlap(first: RectF, second: RectF): Boolean {
        val intersection = RectF()
        if (!intersection.setIntersect(first, second)) return false
        val smallerArea = minOf(first.width() * first.height(), second.width() * second.height())
        return smallerArea > 0f && intersection.width() * intersection.height() / smallerArea > 0.35f
    }

    /**
     * Requires margins of at least 5% on both horizontal and both vertical sides. Because
     * prominent frames are already capped at 0.78, the effective area range on this path is 0.20
     * to 0.78.
     */
    private fun isInsetPhotoFrame(frame: RectF): Boolean {
        val normalizedArea = frame.width() * frame.height()
        return normalizedArea in 0.20f..0.82f
            && min(frame.left, 1f - frame.right) >= 0.05f
            && min(frame.top, 1f - frame.bottom) >= 0.05f
    }

    /**
     * Thresholds for this class, expressed as pixel sizes or as normalized fractions of the image
     * area.
     */
    companion object {
        private const val CHEAP_FACE_MAX_SIDE = 320
        private const val SPARSE_TEXT_MIN_COVERAGE = 0.012
        private const val SPARSE_TEXT_MAX_COVERAGE = 0.09
        private const val DOCUMENT_SCENE_FOR_CHINESE = 0.35
        private const val MINIMUM_CODE_AREA = 0.03
    }
}
