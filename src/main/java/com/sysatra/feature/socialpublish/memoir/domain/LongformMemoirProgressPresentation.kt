package com.sysatra.feature.socialpublish.memoir.domain

import kotlin.math.max

/** Pure progress presentation helpers for longform memoir generation. */
object LongformMemoirProgressPresentation {

    /** vlTotal 非正时回退到照片数(不小于 0)。 */
    fun effectiveVLTotal(vlTotal: Int, photoCount: Int): Int =
        if (vlTotal > 0) vlTotal else max(0, photoCount)

    /** 大批量阈值 — 复用 MemoirGenerationSpec 的档位边界。 */
    fun shouldShowRecognizingEta(photoCount: Int): Boolean =
        photoCount >= RecognizingEta.largeBatchMinPhotos

    /**
     * VL 阶段映射到 0.15–0.7;LLM 阶段映射到 0.7–0.92;done 为 0.96;
     * 其他阶段返回 null。
     */
    fun displayProgress(
        serverPhase: String?,
        progressPercent: Double?,
        vlCompleted: Int,
        vlTotal: Int,
    ): Double? {
        // Phase matching ignores case, and a null phase falls to else and yields null.
        return when (serverPhase?.lowercase()) {
            "vl" -> {
                when {
                    vlTotal > 0 -> {
                        // The ratio is clamped, so over-reported completion stays at 0.7. For
                        // example, 3 of 10 gives 0.15 + 0.55 × 0.3 = 0.315.
                        val ratio = (vlCompleted.toDouble() / vlTotal).coerceIn(0.0, 1.0)
                        VlDisplay.FLOOR + VlDisplay.SPAN * ratio
                    }
                    // Without a positive VL total, the server's overall percent is mapped instead.
                    progressPercent != null -> unwrapServerVlPercent(progressPercent)
                    else -> VlDisplay.FLOOR
                }
            }
            "llm" -> {
                // 服务端 percent 中 LLM 段为 90–100
                val raw = (progressPercent ?: 90.0).coerceIn(0.0, 100.0)
                // A server value of 95% gives 0.5, shown as 0.81, and 100% gives 0.92. Below 90%
                // the fraction turns negative, so max holds the value at 0.7.
                val llmFrac = (raw / 100.0 - 0.9) / 0.1
                max(LlmDisplay.FLOOR, llmFrac * LlmDisplay.SPAN + LlmDisplay.FLOOR)
            }
            "done" -> 0.96
            else -> null
        }
    }

    /** 服务端 VL 段 percent(20–90) → UI 0.15–0.7。 */
    fun unwrapServerVlPercent(percent: Double): Double {
        val raw = percent.coerceIn(0.0, 100.0)
        // A server value of 55% gives (55 − 20) / 70 = 0.5, shown as 0.425. Values under 20 or
        // above 90 pin to 0.15 or 0.7.
        val vlFrac =
            ((raw - VlDisplay.SERVER_FLOOR_PERCENT) / VlDisplay.SERVER_SPAN_PERCENT)
                .coerceIn(0.0, 1.0)
        return VlDisplay.FLOOR + VlDisplay.SPAN * vlFrac
    }

    fun memoirChargeCredits(isFirstFree: Boolean, photoCount: Int): Int =
        MemoirJobArtifactSpec.expectedCredits(isFirstFree, photoCount)

    /**
     * A null phase is never a charge phase.
     */
    fun isChargePhase(serverPhase: String?): Boolean =
        serverPhase.equals("charge", ignoreCase = true)

    object RecognizingEta {
        /**
         * Second PHOTO_TIER_CAPS tier, 24 when absent.
         * Photo counts >= this value are "large batches".
         */
        val largeBatchMinPhotos: Int = MemoirGenerationSpec.PHOTO_TIER_CAPS.getOrElse(1) { 24 }

        /** Separator for ETA text. */
        const val ETA_JOINER: String = " · "
    }

    /** VL 子段:[0.15, 0.70]。 */
    object VlDisplay {
        const val FLOOR: Double = 0.15
        const val SPAN: Double = 0.55
        /** 服务端 percent 中 VL 段的范围:20%–90%。 */
        const val SERVER_FLOOR_PERCENT: Double = 20.0
        const val SERVER_SPAN_PERCENT: Double = 70.0
    }

    /** LLM 子段:[0.70, 0.92]。 */
    object LlmDisplay {
        const val FLOOR: Double = 0.7
        const val SPAN: Double = 0.22
    }
}
