/*
 * Decides how a memoir job is billed and started. entryMode picks FirstFree or Paid.
 * creditSpendConfirmCost turns cap and photo count into a credit cost through
 * MemoirJobArtifactSpec.expectedCredits. startKind uses that cost to choose between running at
 * once and asking for confirmation.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/** 记忆图作业的计费判定（纯函数）。 */
object MemoirJobBillingDecider {

    /** 入场计费模式：首次生成已用过 → Paid，否则 FirstFree。 */
    fun entryMode(firstGenerationUsed: Boolean): MemoirJobBillingMode =
        if (firstGenerationUsed) MemoirJobBillingMode.Paid else MemoirJobBillingMode.FirstFree

    /**
     * 免费尝试仅限 FirstFree 且照片档位 ≤ 12 张。
     */
    fun freeAttemptAllowed(entryMode: MemoirJobBillingMode, photoCap: Int): Boolean =
        entryMode == MemoirJobBillingMode.FirstFree &&
            photoCap <= 12

    /**
     * 返回需二次确认的预期点数；FirstFree 且档位不超过免费档位时视为免费。
     * null = 无需确认（点数为 0）→ 直接开跑。
     */
    fun creditSpendConfirmCost(
        entryMode: MemoirJobBillingMode,
        photoCap: Int,
        freePhotoCap: Int,
        photoCount: Int,
    ): Int? {
        // Example: FirstFree with photoCap 12 and freePhotoCap 12 counts as free, so the cost is 0
        // and the result is null. With photoCap 20, the photo count is priced as it would be for
        // Paid.
        val firstFree = entryMode == MemoirJobBillingMode.FirstFree &&
            photoCap <= freePhotoCap
        val velocityCost = MemoirJobArtifactSpec.expectedCredits(firstFree, photoCount)
        return velocityCost.takeIf { it > 0 }
    }

    /**
     * 决定开跑形态：已明确给出首免选择时直接开跑；否则有预期点数则先确认花费，没有则直接开跑。
     */
    fun startKind(
        explicitFirstFree: Boolean?,
        entryMode: MemoirJobBillingMode,
        photoCap: Int,
        freePhotoCap: Int,
        photoCount: Int,
    ): MemoirGenerationStartKind {
        // 已明确表态（无论取值）：直接开跑，不再询问。
        if (explicitFirstFree != null) {
            // Even an explicit false skips the confirmation step.
            return MemoirGenerationStartKind.Run
        }
        val cost = creditSpendConfirmCost(
            entryMode = entryMode,
            photoCap = photoCap,
            freePhotoCap = freePhotoCap,
            photoCount = photoCount,
        )
        return if (cost != null) {
            MemoirGenerationStartKind.ConfirmCreditSpend(cost)
        } else {
            MemoirGenerationStartKind.Run
        }
    }
}
