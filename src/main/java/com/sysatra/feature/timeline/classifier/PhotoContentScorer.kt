/*
 * Sorts a photo into a content kind, with memory and document scores, a confidence and a decision
 * on whether to fold it, by testing PhotoContentSignals against a list of rules. score sorts the
 * rules by descending priority on each call and skips rules that require vision when
 * signals.vision is null. The first rule that returns a hit decides the result, and when no rule
 * hits, an Unknown fallback decides it. A detected face blocks the screen-capture and document
 * rules and sends faces toward the portrait rules. A reason trail built from pipeline and skip
 * flags is carried into every result.
 */
package com.sysatra.feature.timeline.classifier

import com.sysatra.feature.timeline.PhotoContentKind
import com.sysatra.feature.timeline.VisionSceneLabel

/**
 * Priority-ordered rules. The first matching rule wins; rules that require vision
 * signals are skipped when none are present.
 */
internal object PhotoContentScorer {

    /**
     * Mask threshold used when the vision signals show no text at all; document.mask applies it to
     * documentMaskMax.
     */
    private const val DOCUMENT_MASK_PAPER_ONLY_THRESHOLD = 0.20
    /**
     * Lower mask threshold used once any text is seen: a mask of 0.15 with one text region passes,
     * but with no text it needs 0.20.
     */
    private const val DOCUMENT_MASK_COVERAGE_THRESHOLD = 0.12
    /**
     * Dense text needs both this coverage and MINIMUM_TEXT_REGIONS; text.dense and hasDenseText
     * use the same test.
     */
    private const val TEXT_COVERAGE_THRESHOLD = 0.08
    private const val MINIMUM_TEXT_REGIONS = 3
    /** Favor memory when the memory score is at/above this. */
    private const val MEMORY_SCORE_THRESHOLD = 0.55
    /**
     * score.fold folds only when the combined memory score is below this value.
     */
    private const val FOLD_MEMORY_MAX = 0.35
    private const val FOLD_DOCUMENT_MIN = 0.45
    private const val FOLD_DOCUMENT_MIN_NO_TEXT = 0.58
    /**
     * Memory needed by memory.scene.strong when no face is hinted; FACE_MEMORY_WHITELIST_THRESHOLD
     * replaces it when a face is hinted.
     */
    private const val STRONG_MEMORY_WHITELIST_THRESHOLD = 0.85
    /** Lower memory bar for lifestyle scene labels. */
    private const val LIFESTYLE_MEMORY_WHITELIST_THRESHOLD = 0.70
    /**
     * The lifestyle branch compares this value with the raw sceneDocumentScore, not with the
     * document score combined with the mask.
     */
    private const val LIFESTYLE_DOCUMENT_LABEL_MAX = 0.45
    private const val FACE_MEMORY_WHITELIST_THRESHOLD = 0.70
    /**
     * memory.scene.strong's main branch requires the combined document score to be at or below
     * this value.
     */
    private const val WHITELIST_DOCUMENT_MAX = 0.20

    /** Minimum margin of the document score over the memory score on the cheap path. */
    private const val CHEAP_DOCUMENT_BIAS = 0.15

    /**
     * Rules run in order of priority, not in the order they are declared here; all priorities are
     * distinct, so the order is fixed. A rule returns null to pass to the next rule.
     */
    private val rules: List<FoldRule> = listOf(
        FoldRule("mediaSubtype.screenshot", priority = 1000) { signals ->
            if (!MediaSubtypeFlags.isScreenshotSubtype(signals.mediaSubtypesRaw)) {
                null
            } else {
                hit(
                    "mediaSubtype.screenshot",
                    PhotoContentKind.ScreenCapture,
                    memory = 0.05,
                    document = 0.90,
                    shouldFold = true,
                    confidence = 0.98
                )
            }
        },
        FoldRule("savedExternalImage.exifOnly", priority = 992) { signals ->
            // Without any camera signature and with non-Apple Software, treat as
            // screen capture — but only when no face was found.
            if (signals.exifCameraSignatureMissing && signals.nonAppleSoftware) {
                // A saved image that has a face is left to later rules instead of being called a
                // screen capture.
                if (signals.faceCountHint >= 1) {
                    null
                } else {
                    hit(
                        "savedExternalImage.exifOnly",
                        PhotoContentKind.ScreenCapture,
                        memory = 0.1,
                        document = 0.85,
                        shouldFold = true,
                        confidence = 0.86
                    )
                }
            } else {
                null
            }
        },
        FoldRule("savedExternalImage.uiChrome", priority = 988, requiresVision = true) { signals ->
            val vision = signals.vision ?: return@FoldRule null
            // Strong chrome needs both the top strip and the bottom strip.
            val strongChrome = vision.topChromeScore >= 0.65 && vision.bottomChromeScore >= 0.60
            // Here one strip is enough, but the camera EXIF must be missing, the screen-likeness
            // high and the paper mask and text low. Example: top 0.70, bottom 0.30, screenLike
            // 0.80, mask 0.20, text 0.05 gives a hit with confidence 0.80.
            val destroyedChrome = signals.exifCameraSignatureMissing &&
                vision.screenLikeScore >= 0.72 &&
                !(vision.documentMaskMax >= 0.35 || vision.textCoverage >= 0.12) &&
                (vision.topChromeScore >= 0.65 || vision.bottomChromeScore >= 0.60)
            // Never fold UI chrome when a face was found.
            if (signals.faceCountHint >= 1) {
                null
            } else if (strongChrome || destroyedChrome) {
                hit(
                    "savedExternalImage.uiChrome",
                    PhotoContentKind.ScreenCapture,
                    memory = 0.1,
                    document = 0.85,
                    shouldFold = true,
                    confidence = if (strongChrome) 0.88 else 0.80
                )
            } else {
                null
            }
        },
        FoldRule("savedExternalImage.uiChrome.cheap", priority = 987) { signals ->
            // Without Vision chrome scores, fall back to the cheap UI chrome scores;
            // without camera EXIF, a strong top or bottom strip counts as UI chrome.
            val cheap = signals.cheapUIChrome ?: return@FoldRule null
            // Never fold UI chrome when a face was found.
            if (signals.faceCountHint >= 1) {
                return@FoldRule null
            }
            // Camera EXIF present means this cheap check never treats the image as UI chrome.
            if (!signals.exifCameraSignatureMissing) return@FoldRule null
            // Either strip at 0.70 is enough, unlike the vision rule, which needs both strips.
            // This rule does not check signals.vision, so it runs whenever cheapUIChrome is
            // non-null.
            val strongChrome = cheap.topChromeScore >= 0.70 || cheap.bottomChromeScore >= 0.70
            if (!strongChrome) return@FoldRule null
            hit(
                "savedExternalImage.uiChrome.cheap",
                PhotoContentKind.ScreenCapture,
                memory = 0.1,
                document = 0.82,
                shouldFold = true,
                confidence = 0.72
            )
        },
        FoldRule("photoKit.screenshot", priority = 990) { signals ->
            if (!signals.photoKitScreenshot) {
                null
            } else {
                hit(
                    "photoKit.screenshot",
                    PhotoContentKind.ScreenCapture,
                    memory = 0.05,
                    document = 0.90,
                    shouldFold = true,
                    confidence = 0.98
                )
            }
        },
        FoldRule("blankSurfaceInk", priority = 980) { signals ->
            if (!signals.blankSurfaceInk) {
                null
            } else {
                hit(
                    "blankSurfaceInk",
                    PhotoContentKind.Document,
                    memory = 0.20,
                    document = 0.75,
                    shouldFold = true,
                    confidence = 0.85
                )
            }
        },
        FoldRule("markup.overlay", priority = 970) { signals ->
            if (!signals.hasAdjustments || !signals.markupOverlay) {
                null
            } else {
                hit(
                    "markup.overlay",
                    PhotoContentKind.MarkedUp,
                    memory = 0.20,
                    document = 0.60,
                    shouldFold = true,
                    confidence = 0.85
                )
            }
        },
        FoldRule("cheap.sceneDocument", priority = 850) { signals ->
            if (signals.vision != null || !signals.cheapOnlyScene) {
                null
            } else if (portraitFaceVeto(signals)) {
                null
            } else {
                val memory = signals.sceneMemoryScore
                val document = signals.sceneDocumentScore
                // The document score must beat memory by more than CHEAP_DOCUMENT_BIAS. With
                // memory 0.30, a document score of 0.45 returns null and 0.46 hits.
                if (document <= memory + CHEAP_DOCUMENT_BIAS) {
                    null
                } else {
                    hit(
                        "cheap.sceneDocument",
                        PhotoContentKind.Document,
                        memory = memory,
                        document = document,
                        shouldFold = true,
                        confidence = 0.55
                    )
                }
            }
        },
        FoldRule("face.portrait.cheap", priority = 845) { signals ->
            if (signals.vision != null) return@FoldRule null
            // This rule also covers photos whose detailed analysis was skipped, so a face there
            // wins over aspect.skipDetailed.
            if (!signals.cheapOnlyScene && !signals.skippedDetailedAnalysis) return@FoldRule null
            if (!portraitFaceVeto(signals)) return@FoldRule null
            hit(
                "face.portrait.cheap",
                PhotoContentKind.MemoryPhoto,
                memory = signals.sceneMemoryScore.coerceAtLeast(0.65),
                document = 0.15,
                shouldFold = false,
                confidence = 0.72
            )
        },
        FoldRule("aspect.skipDetailed", priority = 840) { signals ->
            if (!signals.skippedDetailedAnalysis) {
                null
            } else {
                hit(
                    "aspect.skipDetailed",
                    PhotoContentKind.Unknown,
                    memory = signals.sceneMemoryScore,
                    document = signals.sceneDocumentScore,
                    shouldFold = false,
                    confidence = 0.40
                )
            }
        },
        FoldRule("memory.scene.strong", priority = 801, requiresVision = true) { signals ->
            val vision = signals.vision ?: return@FoldRule null
            // Lifestyle confidence can lift memory above the raw scene label score.
            val lifestyleMemory = lifestyleMemoryConfidence(vision)
            val memory = maxOf(vision.sceneMemoryScore, lifestyleMemory)
            // The document score is the larger of the label score and the paper mask.
            val document = maxOf(vision.sceneDocumentScore, vision.documentMaskMax)
            val denseText = hasDenseText(vision)
            // A face hint lowers the memory bar from 0.85 to 0.70.
            val memoryThreshold = if (signals.faceCountHint >= 1) {
                FACE_MEMORY_WHITELIST_THRESHOLD
            } else {
                STRONG_MEMORY_WHITELIST_THRESHOLD
            }
            // Example: document 0.15 and memory 0.75 hit with a face; without a face 0.75 falls
            // short and the lifestyle branch is tried.
            if (document <= WHITELIST_DOCUMENT_MAX && memory >= memoryThreshold) {
                hit(
                    "memory.scene.strong",
                    PhotoContentKind.MemoryPhoto,
                    memory = memory,
                    document = document,
                    shouldFold = false,
                    confidence = 0.82
                )
            } else if (
                !denseText &&
                lifestyleMemory >= LIFESTYLE_MEMORY_WHITELIST_THRESHOLD &&
                vision.sceneDocumentScore < LIFESTYLE_DOCUMENT_LABEL_MAX
            ) {
                hit(
                    "memory.scene.strong.lifestyle",
                    PhotoContentKind.MemoryPhoto,
                    memory = lifestyleMemory,
                    document = document,
                    shouldFold = false,
                    confidence = 0.84
                )
            } else {
                null
            }
        },
        FoldRule("barcode", priority = 800, requiresVision = true) { signals ->
            val vision = signals.vision ?: return@FoldRule null
            // A barcode is reported as a screen capture, not a document.
            if (!vision.hasBarcode) return@FoldRule null
            hit(
                "barcode",
                PhotoContentKind.ScreenCapture,
                memory = 0.10,
                document = 0.80,
                shouldFold = true,
                confidence = 0.90
            )
        },
        FoldRule("physicalAlbum", priority = 790, requiresVision = true) { signals ->
            val vision = signals.vision ?: return@FoldRule null
            if (!vision.physicalAlbumLayout) return@FoldRule null
            hit(
                "physicalAlbum",
                PhotoContentKind.PhysicalReprint,
                memory = 0.25,
                document = 0.50,
                shouldFold = true,
                confidence = 0.88
            )
        },
        FoldRule("cardLike", priority = 780, requiresVision = true) { signals ->
            // Card-like captures get the kind chosen by CardLikeCaptureDetector.
            val vision = signals.vision ?: return@FoldRule null
            // The detector chooses the kind, and its raw value is appended to the rule id in the
            // reason trail.
            val kind = CardLikeCaptureDetector.detect(vision) ?: return@FoldRule null
            hit(
                "cardLike.${kind.raw}",
                kind,
                memory = 0.10,
                document = 0.85,
                shouldFold = true,
                confidence = 0.90
            )
        },
        FoldRule("text.dense", priority = 750, requiresVision = true) { signals ->
            val vision = signals.vision ?: return@FoldRule null
            // Both text thresholds must be met; many small regions with low coverage do not count.
            if (vision.textRegionCount < MINIMUM_TEXT_REGIONS ||
                vision.textCoverage < TEXT_COVERAGE_THRESHOLD
            ) {
                return@FoldRule null
            }
            hit(
                "text.dense",
                PhotoContentKind.Document,
                memory = 0.15,
                document = 0.90,
                shouldFold = true,
                confidence = 0.88
            )
        },
        FoldRule("text.table", priority = 740, requiresVision = true) { signals ->
            val vision = signals.vision ?: return@FoldRule null
            if (!vision.tableLikeText) return@FoldRule null
            hit(
                "text.table",
                PhotoContentKind.Document,
                memory = 0.15,
                document = 0.88,
                shouldFold = true,
                confidence = 0.86
            )
        },
        FoldRule("text.sparseUI", priority = 730, requiresVision = true) { signals ->
            val vision = signals.vision ?: return@FoldRule null
            if (!vision.sparsePrintedText) return@FoldRule null
            hit(
                "text.sparseUI",
                PhotoContentKind.ScreenCapture,
                memory = 0.20,
                document = 0.70,
                shouldFold = true,
                confidence = 0.82
            )
        },
        FoldRule("document.mask", priority = 720, requiresVision = true) { signals ->
            if (portraitFaceVeto(signals)) return@FoldRule null
            val vision = signals.vision ?: return@FoldRule null
            // Any text coverage or a single text region is enough to use the lower mask threshold.
            val maskLikelyDocument = vision.textCoverage > 0.0 ||
                vision.textRegionCount >= 1
            val minimumMask =
                if (maskLikelyDocument) {
                    DOCUMENT_MASK_COVERAGE_THRESHOLD
                } else {
                    DOCUMENT_MASK_PAPER_ONLY_THRESHOLD
                }
            if (vision.documentMaskMax < minimumMask) return@FoldRule null
            // Two decimals in the default locale, so 0.237 becomes 0.24 in the rule id.
            val maskScore = String.format("%.2f", vision.documentMaskMax)
            hit(
                "document.mask:$maskScore",
                PhotoContentKind.Document,
                memory = 0.20,
                document = 0.92,
                shouldFold = true,
                confidence = 0.87
            )
        },
        FoldRule("memory.scene", priority = 600, requiresVision = true) { signals ->
            val vision = signals.vision ?: return@FoldRule null
            // A low document label raises memory: sceneMemory 0.30 with sceneDocument 0.20 gives
            // memory 0.80.
            val memory = maxOf(vision.sceneMemoryScore, 1.0 - vision.sceneDocumentScore)
            val document = maxOf(
                vision.sceneDocumentScore,
                vision.documentMaskMax,
                vision.textCoverage
            )
            // Memory must reach 0.55 and every document signal must stay below 0.35; for example,
            // a text coverage of 0.40 alone blocks this rule.
            if (memory < MEMORY_SCORE_THRESHOLD || document >= 0.35) return@FoldRule null
            hit(
                "memory.scene",
                PhotoContentKind.MemoryPhoto,
                memory = memory,
                document = document,
                shouldFold = false,
                confidence = 0.75
            )
        },
        FoldRule("face.portrait", priority = 505, requiresVision = true) { signals ->
            if (!portraitFaceVeto(signals)) return@FoldRule null
            val vision = signals.vision ?: return@FoldRule null
            hit(
                "face.portrait",
                PhotoContentKind.MemoryPhoto,
                memory = maxOf(vision.sceneMemoryScore, 0.65),
                document = 0.15,
                shouldFold = false,
                confidence = 0.72
            )
        },
        FoldRule("score.fold", priority = 500, requiresVision = true) { signals ->
            if (portraitFaceVeto(signals)) return@FoldRule null
            val vision = signals.vision ?: return@FoldRule null
            val maskLikelyDocument = vision.textCoverage > 0.0 ||
                vision.textRegionCount >= 1
            val memory = maxOf(vision.sceneMemoryScore, 1.0 - vision.sceneDocumentScore)
            val document = maxOf(vision.sceneDocumentScore, vision.documentMaskMax, vision.textCoverage)
            // Example: sceneMemory 0.20 and sceneDocument 0.70 give memory 0.30 and document at
            // least 0.70, so the photo folds.
            val shouldFold = memory < FOLD_MEMORY_MAX &&
                (
                    (maskLikelyDocument && document > FOLD_DOCUMENT_MIN) ||
                        (!maskLikelyDocument && document > FOLD_DOCUMENT_MIN_NO_TEXT)
                    )
            if (!shouldFold) return@FoldRule null
            hit(
                "score.fold",
                PhotoContentKind.Document,
                memory = memory,
                document = document,
                shouldFold = true,
                confidence = 0.70
            )
        }
    )

    /**
     * A rule's id is used only for declaration; the reason trail uses the ruleId returned in the
     * hit.
     */
    private data class FoldRule(
        val id: String,
        val priority: Int,
        val requiresVision: Boolean = false,
        val evaluate: (PhotoContentSignals) -> FoldRuleHit?
    )

    /**
     * Returns the first hit in priority order, or the Unknown fallback, together with the raw
     * vision scores and labels.
     */
    fun score(signals: PhotoContentSignals): PhotoContentScoringResult {
        val reasons = mutableListOf<String>()
        // The reason trail starts with the vision pipeline's reasons, or with the cheap-path
        // marker when only cheap analysis ran.
        if (signals.vision != null) {
            reasons.addAll(signals.vision.pipelineReasons)
        } else if (signals.cheapOnlyScene) {
            reasons += "classify.cheap"
        }
        if (signals.skippedDetailedAnalysis) {
            reasons += "aspect.skipDetailed"
        }
        // The cheap face marker is added only when no vision signals exist.
        if (signals.vision == null && signals.cheapFaceCount >= 1) {
            reasons += "face.cheap"
        }

        // The raw scores stay null on the cheap path, even though a hit may carry cheap scene
        // scores.
        val memoryScore = signals.vision?.sceneMemoryScore
        val documentScore = signals.vision?.sceneDocumentScore
        val topLabels = signals.vision?.topLabels ?: emptyList()
        // An empty or missing structured label list is replaced by the plain labels, each with
        // confidence 1.0.
        val topSceneLabels = signals.vision?.topSceneLabels
            ?.takeIf { it.isNotEmpty() }
            ?: topLabels.map { VisionSceneLabel(id = it, confidence = 1.0) }

        // Rules that require vision are skipped up front when vision is null, although each vision
        // rule also returns null on its own.
        for (rule in rules.sortedByDescending { it.priority }) {
            if (rule.requiresVision && signals.vision == null) continue
            val hit = rule.evaluate(signals) ?: continue
            // The winning rule id is appended last, after the pipeline reasons.
            return PhotoContentScoringResult(
                hit = hit,
                reasons = reasons + hit.ruleId,
                sceneMemoryScoreRaw = memoryScore,
                sceneDocumentScoreRaw = documentScore,
                visionTopLabels = topLabels,
                visionSceneLabels = topSceneLabels
            )
        }

        // Without vision, the mask and text terms are 0.0, so the document score reduces to the
        // cheap scene document score.
        val fallback = FoldRuleHit(
            ruleId = "unknown",
            contentKind = PhotoContentKind.Unknown,
            memoryScore = signals.sceneMemoryScore,
            documentScore = maxOf(
                signals.sceneDocumentScore,
                signals.vision?.documentMaskMax ?: 0.0,
                signals.vision?.textCoverage ?: 0.0
            ),
            shouldFold = false,
            confidence = 0.45
        )
        return PhotoContentScoringResult(
            hit = fallback,
            reasons = reasons + "unknown",
            sceneMemoryScoreRaw = memoryScore,
            sceneDocumentScoreRaw = documentScore,
            visionTopLabels = topLabels,
            visionSceneLabels = topSceneLabels
        )
    }

    /**
     * Wraps the arguments into a FoldRuleHit so each rule can name its fields in place.
     */
    private fun hit(
        ruleId: String,
        kind: PhotoContentKind,
        memory: Double,
        document: Double,
        shouldFold: Boolean,
        confidence: Double
    ): FoldRuleHit = FoldRuleHit(
        ruleId = ruleId,
        contentKind = kind,
        memoryScore = memory,
        documentScore = document,
        shouldFold = shouldFold,
        confidence = confidence
    )

    /**
     * Any face hint of one or more counts; the cheap face count is not used here.
     */
    private fun portraitFaceVeto(signals: PhotoContentSignals): Boolean = signals.faceCountHint >= 1

    /**
     * Takes the highest confidence among structured lifestyle labels. If that is zero or none
     * exist, it returns sceneMemoryScore when any plain label is a lifestyle identifier, otherwise
     * 0.0.
     */
    private fun lifestyleMemoryConfidence(vision: PhotoContentVisionSignals): Double {
        val fromStructured = vision.topSceneLabels
            .filter { PhotoContentSceneLabels.isLifestyleMemoryIdentifier(it.id) }
            .maxOfOrNull { it.confidence } ?: 0.0
        if (fromStructured > 0) return fromStructured
        val hasKnown = vision.topLabels.any {
            PhotoContentSceneLabels.isLifestyleMemoryIdentifier(it)
        }
        return if (hasKnown) vision.sceneMemoryScore else 0.0
    }

    /**
     * The same two-part test as text.dense, used here to block the lifestyle memory branch.
     */
    private fun hasDenseText(vision: PhotoContentVisionSignals): Boolean =
        vision.textRegionCount >= MINIMUM_TEXT_REGIONS &&
            vision.textCoverage >= TEXT_COVERAGE_THRESHOLD
}
