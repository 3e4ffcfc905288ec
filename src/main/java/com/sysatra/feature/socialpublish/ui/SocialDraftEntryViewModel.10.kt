package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.socialpublish.domain.CaptionEnvironmentContext
import com.sysatra.feature.socialpublish.domain.KeyFactSpec
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.PersonaProductMode
import com.sysatra.feature.socialpublish.domain.PostHighlightSpec
import com.sysatra.feature.socialpublish.domain.ProductSessionAssignment
import com.sysatra.feature.socialpublish.service.SocialCaptionClient
import com.sysatra.feature.socialpublish.service.SocialCaptionService
import com.sysatra.feature.socialpublish.service.weather.CaptionGenerationWeatherGate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SocialDraftEntryViewModel(
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    private val captionService: SocialCaptionService,
    private val captionClient: SocialCaptionClient,
) : ViewModel() {

    private val _state = MutableStateFlow(SocialDraftEntryUiState())
    val state: StateFlow<SocialDraftEntryUiState> = _state
    /**
     * Sent to caption generation only while useWeatherInCopy is set; otherwise the environment is
     * null.
     */
    private var cachedEnvironment: CaptionEnvironmentContext? = null
    private var batchReviewType: String? = null

    /**
     * Each provider reads _state.value when it is invoked, not when it is wired, so generation
     * always uses the latest entry state.
     */
    fun wireDraftViewModel(draftViewModel: SocialDraftViewModel) {
        // Restores the session and then returns the stored access token, or an empty string when
        // none is stored.
        captionClient.tokenRefresher = {
            repository.restoreSession()
            tokenStore.getAccessToken() ?: ""
        }
        syncBillingContext(draftViewModel)
        // Seeds the draft's writing style from the current caption context before any generator is
        // installed.
        draftViewModel.syncPersonaWritingStyle(
            _state.value.captionContext.captionArchetype,
            _state.value.captionContext.detailLevel
        )
        syncDraftPersonaScene(draftViewModel)
        draftViewModel.variantsProvider = { platform, hint, options, refresh ->
            // Wait until the weather gate has a resolved context before generating
            val gateContext =
                weatherGateSnapshot() as CaptionGenerationWeatherGate.WeatherGateContext
            CaptionGenerationWeatherGate.awaitResolvedContext(gateContext) {
                // The gate re-reads the snapshot through this lambda instead of reusing the one
                // captured above.
                weatherGateSnapshot() as CaptionGenerationWeatherGate.WeatherGateContext
            }

            val s = _state.value
            val sp = s.selectedPersonaId
            val personaSourceId = s.personaOptions.find { it.personaId == sp }?.sourceTemplateId
            val productMode = PersonaProductMode.fromRaw(
                s.personaOptions.find { it.personaId == sp }?.productMode,
            )

            val personaLines = mutableListOf<String>()
            if (productMode == PersonaProductMode.COMMERCIAL) {
                // Only commercial personas contribute shop lines, and only from the first shop
                // card; a blank call-to-action is left out.
                s.personaOptions.find { it.personaId == sp }?.shopCards?.firstOrNull()?.let { card ->
                    personaLines += card.promptLines()
                    card.ctaDefault.trim().takeIf(String::isNotBlank)?.let { personaLines += "- 行动引导：$it" }
                }
            }
            if (!KeyFactSpec.isSupported(personaSourceId)) {
                // The shop name is added only when KeyFactSpec does not support the persona's
                // source template; blank or whitespace-only names are dropped.
                s.restaurantShopName.trim().takeIf(String::isNotBlank)?.let { personaLines += "店名：$it" }
            }
            personaLines += KeyFactSpec.promptLines(
                s.keyFactValuesById.map { (id, value) -> KeyFactValue(id = id, value = value) },
                personaSourceId,
            )
            PostHighlightSpec.promptLine(draftViewModel.uiState.value.postHighlight)?.let { personaLines += it }
            personaLines += ProductSessionAssignment.promptLines(s.orderedRefs, s.sessionProductByRef)
            val personaHook = personaLines.toList()

            // Enrich context with persona lines, style overrides, weather and products
            val enriched = s.captionContext.copy(
                options = options,
                publishContextLines = s.captionContext.publishContextLines + personaHook,
                archetypeOverride = options.archetypeOverride ?: s.captionContext.captionArchetype,
                detailLevelOverride = options.detailLevelOverride ?: s.captionContext.detailLevel,
                environment = if (s.useWeatherInCopy) cachedEnvironment else null,
                batchReviewType = batchReviewType,
                products = s.captionContext.products.takeIf { it.isNotEmpty() }
                    ?: s.personaOptions.find { it.personaId == sp }?.products
                    ?: emptyList(),
                selectedProductNames = s.selectedProductNames,
                heroProductName = s.heroProductName,
            )
            val accessToken = tokenStore.getAccessToken() ?: ""
            val creditEstimate = draftViewModel.currentCreditEstimate()
            captionService.generateVariants(
                platform,
                null,
                hint,
                enriched,
                accessToken,
                s.orderedRefs,
                s.modificationDatesByRef,
                pendingVLRefs = draftViewModel.uiState.value.pendingVLRefs,
                creditEstimate = creditEstimate,
                antiRepeatPayload = draftViewModel.antiRepeatPayload(),
                forceRefresh = refresh,
            )
        }
        // The session is restored before the token is read, so a quota fetch never uses a token
        // from before restoreSession.
        draftViewModel.quotaProvider = {
            repository.restoreSession()
            val token = tokenStore.getAccessToken() ?: ""
            captionClient.fetchQuotaSnapshot(token)
        }
        draftViewModel.fallbackContextProvider = { fallbackContext(this) }
        // Quote matches use the plain caption context, without the persona lines, weather
        // environment or product fallback that variant generation adds.
        draftViewModel.quoteMatchProvider = { forceAI, variantCap ->
            val gateContext = weatherGateSnapshot() as CaptionGenerationWeatherGate.WeatherGateContext
            CaptionGenerationWeatherGate.awaitResolvedContext(gateContext) {
                // Same snapshot re-read as the variants path, so quote matching also waits for a
                // resolved weather context.
                weatherGateSnapshot() as CaptionGenerationWeatherGate.WeatherGateContext
            }
            val s = _state.value
            val token = tokenStore.getAccessToken() ?: ""
            captionService.generateQuoteMatches(
                topic = draftViewModel.uiState.value.topic,
                orderedRefs = s.orderedRefs,
                modificationDatesByRef = s.modificationDatesByRef,
                context = s.captionContext,
                pendingVLRefs = draftViewModel.uiState.value.pendingVLRefs,
                billingCacheBucket = draftViewModel.uiState.value.billingCacheBucket,
                accessToken = token,
                forceRefresh = forceAI,
                maxVariantCandidates = variantCap,
            )
        }
        // Unlike the other generators, a refresh does not wait on the weather gate; the persona
        // prompt is read at call time.
        draftViewModel.quoteMatchRefreshProvider = { batchId, previousIds, vibe, gearHint, forceRefresh, refectorHint ->
            val token = tokenStore.getAccessToken() ?: ""
            captionService.refreshQuoteMatches(
                batchId = batchId,
                previousIds = previousIds,
                vibe = vibe,
                gearHint = gearHint,
                accessToken = token,
                forceRefresh = forceRefresh,
                refectorHint = refectorHint,
                personaPrompt = _state.value.captionContext.personaPrompt,
            )
        }
        draftViewModel.quoteMatchAdoptProvider = { quoteId -> adoptQuoteMatch(this, quoteId) }
        draftViewModel.onGenerationBatchPersisted = { entry, max ->
            onBatchPersisted(this, entry, max)
        }
    }

    private companion object
}
