package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistAiDraft
import com.sysatra.feature.wishlist.domain.WishlistAiDraftFailure
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.WishlistDraftCreditKind
import com.sysatra.feature.wishlist.domain.WishlistDraftError
import com.sysatra.feature.wishlist.domain.WishlistFootprintCluster
import com.sysatra.feature.wishlist.domain.WishlistFootprintPickPhase
import com.sysatra.feature.wishlist.domain.WishlistFootprintPlace
import com.sysatra.feature.wishlist.domain.WishlistFootprintRouteLeg
import com.sysatra.feature.wishlist.domain.WishlistFootprintSourceRow
import com.sysatra.feature.wishlist.domain.WishlistFootprintUnlocatedDay
import com.sysatra.feature.wishlist.domain.WishlistQuotaRecovery

/**
 * State of the "create plan from my footprints" flow — a plain data holder.
 */
data class WishlistFromFootprintUiState(
    val step: WishlistFootprintStep = WishlistFootprintStep.Pick,
    // step1
    val phase: WishlistFootprintPickPhase = WishlistFootprintPickPhase.Loading,
    val awaitingPlaces: Boolean? = null,
    val awaitingGps: Boolean? = null,
    val awaitingCities: Boolean = false,
    val partialIndexedCoverage: Boolean = false,
    val hasAnyFootprints: Boolean = false,
    val regions: List<String> = emptyList(),
    val regionQuery: String = "",
    val startMillis: Long = 0L,
    val endMillis: Long = 0L,
    val rows: List<WishlistFootprintSourceRow> = emptyList(),
    val selected: Set<String> = emptySet(),
    val uris: Map<String, String> = emptyMap(),
    val swipeArmed: Boolean = false,
    // step2
    val hasScan: Boolean = false,
    val scannedClusters: List<WishlistFootprintCluster> = emptyList(),
    val injectedClusters: List<WishlistFootprintCluster> = emptyList(),
    val unlocatedDays: List<WishlistFootprintUnlocatedDay> = emptyList(),
    // location edits: cluster id → edited place.
    val confirmed: Map<String, WishlistFootprintPlace> = emptyMap(),
    // location edits: ignored cluster ids.
    val ignored: Set<String> = emptySet(),
    val routeLegs: List<WishlistFootprintRouteLeg> = emptyList(),
    val collapsedGroups: Set<String> = emptySet(),
    // null = idle.
    val bulkGroupId: String? = null,
    val bulkNoticeGroupId: String? = null,
    val bulkNoticeCount: Int = 0,
    // the shared place picker (null = closed).
    val picker: WishlistFootprintPickerState? = null,
    val routeSpanNotice: Boolean = false,
    // step3 meta + route
    val metaName: String = "",
    val metaIntro: String = "",
    val seededName: String? = null,
    val routeEnabled: Boolean = true,
    val categoryWire: String = WishlistCategory.Other.wire,
    val categoryPicked: Boolean = false,
    // submit / blocking
    val saving: Boolean = false,
    val fieldError: WishlistDraftError? = null,
    val saveError: String? = null,
    // null = no quota rejection.
    val quota: WishlistQuotaRecovery? = null,
    val finishedId: String? = null,
    // AI draft
    val draft: WishlistAiDraft = WishlistAiDraft(),
    val generatingDraft: Boolean = false,
    val aiStale: Boolean = false,
    val aiError: WishlistAiDraftFailure? = null,
    // credit confirmation
    val creditConfirm: Boolean = false,
    val creditKind: WishlistDraftCreditKind = WishlistDraftCreditKind.Free,
    val creditFreeRemaining: Int = 5,
    val creditBalance: Int? = null,
    // request to show the recharge sheet.
    val showRecharge: Boolean = false
)
