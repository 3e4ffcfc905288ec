/*
 * Estimates caption-generation credits and finds which image refs still need a VL upload. Refs are
 * cut to a window, the first 18 with enhancement or the first 5 without, and then filtered by the
 * caller's cache predicate. The estimateGeneration overloads attach that count to the flat cost
 * from estimate(Boolean). billingMode returns FLAT_JOB for any input, so the block-based
 * FRESH_VL_BATCH and REGENERATION pricing runs only when a caller passes those modes to estimate
 * directly.
 */
package com.sysatra.feature.socialpublish.domain

import kotlin.math.ceil
import kotlin.math.max

/**
 * 社交文案积分估算。
 */
object SocialCaptionCreditCalculator {

    /** 参与 VL 解析的图片引用（高级文案模式前 18 张，否则前 5 张）。 */
    fun vlWindowRefs(orderedRefs: List<String>, captionEnhancement: Boolean): List<String> =
        orderedRefs.take(if (captionEnhancement) 18 else 5)

    /** 标准：前 5 张中未解析的需 VL 上传；增强模式下 VL 为前 18 张。 */
    fun pendingUploadRefs(
        orderedRefs: List<String>,
        captionEnhancement: Boolean,
        hasVLCache: (String) -> Boolean,
    ): Set<String> =
        vlWindowRefs(orderedRefs, captionEnhancement)
            .filter { !hasVLCache(it) }
            .toSet()

    /** 仅保留短名单内仍未解析的 ref。 */
    fun pendingUploadRefs(
        pendingVLRefs: Set<String>,
        hasVLCache: (String) -> Boolean,
    ): Set<String> = pendingVLRefs.filter { !hasVLCache(it) }.toSet()

    /**
     * 无需实时解析目标字数时的默认估算。
     * captionEnhancement 时为 4 点；否则 1 点。
     */
    fun estimate(captionEnhancement: Boolean): SocialCaptionCreditEstimate {
        val cost = if (captionEnhancement) {
            SocialCaptionCreditSpec.CREDIT_PER_ADVANCED_GENERATION
        } else {
            SocialCaptionCreditSpec.CREDIT_PER_GENERATION
        }
        // With enhancement this gives a total of 4, of which 3 is enhancementPoints (4 minus 1).
        // Without it the total is 1 and enhancementPoints is 0.
        return SocialCaptionCreditEstimate(
            totalPoints = cost,
            imageBlockPoints = 0,
            wordExtraPoints = 0,
            enhancementPoints =
                if (captionEnhancement) cost - SocialCaptionCreditSpec.CREDIT_PER_GENERATION else 0,
            includedBodyChars = 0,
            newVLCount = 0,
            billingMode = SocialCaptionBillingMode.FLAT_JOB,
        )
    }

    fun estimateGeneration(
        orderedRefs: List<String>,
        hasVLCache: (String) -> Boolean,
        captionEnhancement: Boolean,
    ): SocialCaptionCreditEstimate {
        val base = estimate(captionEnhancement)
        // The pending refs are collected into a set, so a ref repeated inside the window is
        // counted once in newVLCount.
        val pending = pendingUploadRefs(orderedRefs, captionEnhancement, hasVLCache)
        return base.copy(newVLCount = pending.size)
    }

    fun estimateGeneration(
        pendingVLRefs: Set<String>,
        hasVLCache: (String) -> Boolean,
        targetBodyChars: Int,
        hasPriorGeneration: Boolean,
        captionEnhancement: Boolean = false,
    ): SocialCaptionCreditEstimate {
        // Only refs from the given shortlist that still lack a cache entry are counted, and the
        // flat estimate carries that count.
        val pending = pendingUploadRefs(pendingVLRefs, hasVLCache)
        return estimate(captionEnhancement).copy(newVLCount = pending.size)
    }

    fun billingMode(pendingUploadRefs: Set<String>, hasPriorGeneration: Boolean): SocialCaptionBillingMode =
        SocialCaptionBillingMode.FLAT_JOB

    fun estimate(
        newVLCount: Int,
        targetBodyChars: Int,
        mode: SocialCaptionBillingMode,
        captionEnhancement: Boolean = false,
    ): SocialCaptionCreditEstimate {
        // FLAT_JOB returns at this point with the flat cost, so the steps below price only the
        // block and regeneration modes.
        if (mode == SocialCaptionBillingMode.FLAT_JOB) {
            return estimate(captionEnhancement).copy(newVLCount = newVLCount)
        }
        // These modes add a 2-point surcharge for enhancement instead of using the flat 4-versus-1
        // split.
        val enhancementPts = if (captionEnhancement) SocialCaptionEnhancementSpec.SURCHARGE_POINTS else 0
        return when (mode) {
            SocialCaptionBillingMode.FRESH_VL_BATCH -> {
                // Example: 7 new images give ceil(1.4) = 2 blocks and 500 included characters. A
                // target of 1800 leaves 1300 extra characters, which is ceil(1.3) = 2 points, so
                // the total is 4, or 6 with enhancement. Zero new images still count as 1 block.
                val imageBlocks = vlCreditBlocks(newVLCount)
                // 每个 VL 收费块包含 250 个正文字符
                val includedChars = imageBlocks * 250
                val wordExtra = wordExtraPoints(targetBodyChars, includedChars)
                val total = imageBlocks + wordExtra + enhancementPts
                SocialCaptionCreditEstimate(
                    totalPoints = total,
                    imageBlockPoints = imageBlocks,
                    wordExtraPoints = wordExtra,
                    enhancementPoints = enhancementPts,
                    includedBodyChars = includedChars,
                    newVLCount = newVLCount,
                    billingMode = mode,
                )
            }
            SocialCaptionBillingMode.REGENERATION -> {
                val wordPoints = regenerationWordPoints(targetBodyChars)
                SocialCaptionCreditEstimate(
                    totalPoints = wordPoints + enhancementPts,
                    imageBlockPoints = 0,
                    wordExtraPoints = wordPoints,
                    enhancementPoints = enhancementPts,
                    includedBodyChars = 0,
                    newVLCount = 0,
                    billingMode = mode,
                )
            }
            SocialCaptionBillingMode.FLAT_JOB -> estimate(captionEnhancement)
        }
    }

    /** 每 5 张新 VL 图片计 1 块，至少 1 块。 */
    fun vlCreditBlocks(newVLCount: Int): Int =
        max(1, ceil(newVLCount / 5.0).toInt())

    fun wordExtraPoints(targetBodyChars: Int, includedBodyChars: Int): Int {
        // A target at or below the included allowance costs nothing extra, and this includes zero
        // or negative targets.
        if (targetBodyChars <= includedBodyChars) return 0
        val extraChars = targetBodyChars - includedBodyChars
        return ceil(extraChars / 1000.0).toInt()
    }

    /**
     * Regeneration bills every started 1000 characters with a minimum of 1: 2500 characters cost 3
     * points and 0 characters cost 1.
     */
    fun regenerationWordPoints(targetBodyChars: Int): Int =
        max(1, ceil(targetBodyChars / 1000.0).toInt())
}
