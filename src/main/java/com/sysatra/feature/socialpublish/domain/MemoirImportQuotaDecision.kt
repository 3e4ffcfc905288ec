package com.sysatra.feature.socialpublish.domain

/** Quota decision for one Moments → 回忆录 import flow. */
data class MemoirImportQuotaDecision(
    val tier: MemoirImportTier,
    val selectionLimit: Int,
)
