package com.sysatra.feature.socialpublish.ui

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.domain.LongformNotice
import com.sysatra.feature.socialpublish.service.LongformBillingEstimator

/**
 * 长文入口阶段的状态表示。
 */
data class LongformArticleEntryUiState(
    val records: List<LocalAssetEntity> = emptyList(),

    // Inputs / settings
    val topic: String = "",
    val articleStyle: LongformArticleStyle = LongformArticleStyle.OTHER,
    val targetTextLength: Int = 1500,
    val targetPreset: String = "douban",
    val supplementaryValues: List<KeyFactValue> = emptyList(),
    val autoFillCount: Int = 0,

    // Billing / entitlement
    val billingEstimate: LongformBillingEstimator.Estimate? = null,
    val creditsRemaining: Int = 0,
    val hasArticleGrouping: Boolean = false,

    // Status
    val isRunning: Boolean = false,
    val progressNotice: LongformNotice? = null,
    val errorNotice: LongformNotice? = null,
    val variants: List<LongformGenerateVariant> = emptyList(),
    val pendingDraft: ArticleDraftResponse? = null,
    val appliedDraft: ArticleDraftResponse? = null,
    val appliedVariant: LongformGenerateVariant? = null,
    val showVariantPicker: Boolean = false,
    val copiedMarkdown: Boolean = false,
    val copiedComposeURL: Boolean = false,
    val groupingSessionId: String? = null,
    val toastNotice: LongformNotice? = null,

    // Paywalls
    val showCreditSpendConfirm: Boolean = false,
    /// true = 重新生成，false = 首次生成。
    val pendingCreditConfirmIsRegen: Boolean = false,
    val showCaptionPaywall: Boolean = false,

    // POI picker
    val showPOIPicker: Boolean = false,
    val activePOIFieldId: String = "",
    /// 所选 POI 携带的经纬度（若有）。
    val anchorLat: Double? = null,
    val anchorLng: Double? = null,
)
