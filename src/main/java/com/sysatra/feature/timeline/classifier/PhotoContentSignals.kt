/*
 * Holds the immutable signals a photo classifier reads. `base` builds them from pixel size and
 * flags, and the with* methods add scores later, each returning a new copy. The score accessors
 * prefer vision results over cheap-path values and fall back to zero, so they can be read before
 * vision has run.
 */
package com.sysatra.feature.timeline.classifier

/** 分类所需的几何 / 语义信号；视觉分支未跑完时相关分数为 nil。 */
data class PhotoContentSignals(
    val mediaSubtypesRaw: Int = 0,
    val photoKitScreenshot: Boolean = false,
    val aspectRatio: Double = 1.0,
    val shortEdge: Int = 0,
    val cheapOnlyScene: Boolean = false,
    val blankSurfaceInk: Boolean = false,
    /** 用户编辑标记。 */
    val hasAdjustments: Boolean = false,
    /** 标注截屏。 */
    val markupOverlay: Boolean = false,
    val skippedDetailedAnalysis: Boolean = false,
    val exifCameraSignatureMissing: Boolean = false,
    val nonAppleSoftware: Boolean = false,
    val vision: PhotoContentVisionSignals? = null,
    /** 廉价场景打分(memory, document)。 */
    val cheapSceneMemory: Double? = null,
    val cheapSceneDocument: Double? = null,
    /** Cheap UIChromeAnalyzer scores. */
    val cheapUIChrome: UIChromeAnalyzer.Scores? = null,
    /** Cheap path 的人脸数（vision 的 faceCount 优先）。 */
    val cheapFaceCount: Int = 0
) {
    /**
     * Falls back from vision to the cheap score and then to 0.0, so a photo with neither reads as
     * scoring zero.
     */
    val sceneMemoryScore: Double get() = vision?.sceneMemoryScore ?: cheapSceneMemory ?: 0.0
    val sceneDocumentScore: Double get() = vision?.sceneDocumentScore ?: cheapSceneDocument ?: 0.0
    /**
     * Uses the vision face count when vision is attached, otherwise the cheap count, which
     * defaults to 0.
     */
    val faceCountHint: Int get() = vision?.faceCount ?: cheapFaceCount

    /**
     * Copies leave the receiver unchanged, so callers must keep the returned instance.
     */
    fun withCheapScene(memory: Double, document: Double): PhotoContentSignals =
        copy(cheapSceneMemory = memory, cheapSceneDocument = document)

    fun withCheapUIChrome(scores: UIChromeAnalyzer.Scores): PhotoContentSignals =
        copy(cheapUIChrome = scores)

    fun withCheapFaceCount(count: Int): PhotoContentSignals =
        copy(cheapFaceCount = count)

    fun withVision(vision: PhotoContentVisionSignals): PhotoContentSignals =
        copy(vision = vision)

    companion object {
        fun base(
            pixelWidth: Int,
            pixelHeight: Int,
            mediaSubtypesRaw: Int,
            photoKitScreenshot: Boolean,
            blankSurfaceInk: Boolean,
            markupOverlay: Boolean = false,
            skippedDetailedAnalysis: Boolean = false,
            exifCameraSignatureMissing: Boolean = false,
            nonAppleSoftware: Boolean = false,
            hasAdjustments: Boolean = false
        ): PhotoContentSignals {
            // Orientation does not matter here; zero-sized input gives shortEdge 0 and ratio 1.0,
            // which still marks the photo cheap-only because 0 is under 480.
            val shortEdge = minOf(pixelWidth, pixelHeight)
            val longEdge = maxOf(pixelWidth, pixelHeight)
            // Example: 1080x1920 gives shortEdge 1080 and ratio about 1.78, so the photo is not
            // cheap-only; 400x1600 gives ratio 4.0 and shortEdge under 480, so only cheap scene
            // scoring applies.
            val ratio = if (shortEdge > 0) longEdge.toDouble() / shortEdge else 1.0
            // 短边过小或长宽比极端时只走廉价场景打分
            val cheapOnly = shortEdge < 480 || ratio < 0.4 || ratio > 3.4
            // Vision, cheap scores and cheap face count stay at their defaults here; the with*
            // methods fill them in later.
            return PhotoContentSignals(
                mediaSubtypesRaw = mediaSubtypesRaw,
                photoKitScreenshot = photoKitScreenshot,
                aspectRatio = ratio,
                shortEdge = shortEdge,
                cheapOnlyScene = cheapOnly,
                blankSurfaceInk = blankSurfaceInk,
                hasAdjustments = hasAdjustments,
                markupOverlay = markupOverlay,
                skippedDetailedAnalysis = skippedDetailedAnalysis,
                exifCameraSignatureMissing = exifCameraSignatureMissing,
                nonAppleSoftware = nonAppleSoftware
            )
        }
    }
}
