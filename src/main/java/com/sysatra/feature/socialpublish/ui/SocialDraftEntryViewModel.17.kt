package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import com.sysatra.feature.socialpublish.domain.CaptionWeatherLoadState
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.PhotoMetadataSnapshot
import com.sysatra.feature.socialpublish.service.LongformGroupingExtractService
import com.sysatra.feature.socialpublish.service.weather.CaptionGenerationWeatherGate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SocialDraftEntryViewModel(
    private val groupingExtractService: LongformGroupingExtractService,
) : ViewModel() {

    private var weatherContextEligible = false

    internal val _state = MutableStateFlow(SocialDraftEntryUiState())
    val state: StateFlow<SocialDraftEntryUiState> = _state.asStateFlow()

    fun dismissGroupingPaywall() {
        _state.update {
            it.copy(
                showGroupingExtractPaywall = false,
            )
        }
    }

    private fun applyLocalGroupingFallback(
        draftViewModel: SocialDraftViewModel,
        style: LongformArticleStyle,
        snaps: List<PhotoMetadataSnapshot>,
        refs: List<String>,
        showToast: Boolean,
    ) {
        // When localFallback returns null, the draft's grouping is left unchanged, but the toast
        // below is still shown if showToast is set.
        groupingExtractService.localFallback(style, snaps, refs)?.let { g ->
            draftViewModel.applyLocalGrouping(g)
        }
        if (showToast) {
            _state.update {
                // The text is cleared while the resource is set, so only the resource message
                // remains set.
                it.copy(
                    entryToastText = null,
                    entryToastRes = LongformArticleCopy.groupingLocalFallbackRes(),
                )
            }
        }
    }

    // Non-positive capture times are treated as unknown.
    private fun photoMetadataSnapshots(refs: List<String>): List<PhotoMetadataSnapshot> {
        // Records are keyed by mediaId.toString(), so a ref matches only if it is that exact
        // string. Refs with no matching record are dropped, so the result can be shorter than
        // refs. If two records share a mediaId, the last one wins.
        val byId = _state.value.records.associateBy { it.mediaId.toString() }
        return refs.mapNotNull { uri ->
            val rec = byId[uri] ?: return@mapNotNull null
            PhotoMetadataSnapshot(
                photoUri = uri,
                dateTakenMillis = rec.dateTakenMillis.takeIf { it > 0 },
                latitude = rec.latitude,
                longitude = rec.longitude,
                placeLabel = rec.placeName ?: rec.placeClusterDisplayName,
            )
        }
    }

    private companion object

    private data class WeatherGateSnapshot(
        override val useWeatherInCopy: Boolean,
        override val weatherContextEligible: Boolean,
        override val weatherLoadState: CaptionWeatherLoadState,
    ) : CaptionGenerationWeatherGate.WeatherGateContext
}
