/*
 * Holds the whole state of a social caption draft screen in one StateFlow, and turns each user
 * action into a new copy of that state. Generation options are kept per platform in a private map.
 * Switching platforms saves the current options and restores or rebuilds the target platform's
 * options. Persona, archetype and body-length changes run back through
 * refreshRecommendedBodyLength. Caption generation and quote matching run in viewModelScope
 * through provider lambdas assigned from outside: each refreshes the credit quota, checks the
 * cost, appends a result batch and recomputes title, body and hashtags. Title, body, fused-quote
 * and hashtag taps edit a composite selection, and applyV2CompositeSelection turns it into the
 * draft text; a separate candidate path parses plain variants instead.
 */
package com.sysatra.feature.socialpublish.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import android.content.res.Resources
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import com.sysatra.feature.socialpublish.domain.AntiRepeatPayload
import com.sysatra.feature.socialpublish.domain.ArticlePhotoGrouping
import com.sysatra.feature.socialpublish.domain.ArticlePhotoGroupingEditing
import com.sysatra.feature.socialpublish.domain.CaptionQuoteMatch
import com.sysatra.feature.socialpublish.domain.CaptionV2AnchoredSelectionSync
import com.sysatra.feature.socialpublish.domain.CaptionV2BatchEntry
import com.sysatra.feature.socialpublish.domain.CaptionV2CompositeSelection
import com.sysatra.feature.socialpublish.domain.CaptionV2GenerationPack
import com.sysatra.feature.socialpublish.domain.CaptionV2PickRef
import com.sysatra.feature.socialpublish.domain.CaptionVariant
import com.sysatra.feature.socialpublish.domain.ImageTextDigest
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformDraftPreviewSnapshot
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.domain.PersonaSceneNudge
import com.sysatra.feature.socialpublish.domain.SocialCaptionAnchorSource
import com.sysatra.feature.socialpublish.domain.SocialCaptionAnchoredRefine
import com.sysatra.feature.socialpublish.domain.SocialCaptionAngle
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.SocialCaptionBodyLengthEnhancementPolicy
import com.sysatra.feature.socialpublish.domain.SocialCaptionCreditCalculator
import com.sysatra.feature.socialpublish.domain.SocialCaptionCreditEstimate
import com.sysatra.feature.socialpublish.domain.SocialCaptionDetailLevel
import com.sysatra.feature.socialpublish.domain.SocialCaptionFunLevel
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions
import com.sysatra.feature.socialpublish.domain.SocialCaptionRefineDirection
import com.sysatra.feature.socialpublish.domain.SocialCaptionTargetBodyLength
import com.sysatra.feature.socialpublish.domain.SocialCaptionVariantKind
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset
import com.sysatra.feature.socialpublish.service.LongformVariantCacheStore
import com.sysatra.feature.socialpublish.service.PhotoVisionPerRefCacheStore
import com.sysatra.feature.socialpublish.service.QuotaAPIResult
import com.sysatra.feature.socialpublish.service.QuoteMatchGenerationResult
import com.sysatra.feature.socialpublish.service.SocialCaptionFallbackService
import com.sysatra.feature.socialpublish.service.SocialCaptionService
import com.sysatra.feature.socialpublish.service.SocialCaptionTextParser
import com.sysatra.feature.socialpublish.service.StylePersonaTemplateApplicator
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Built by Hilt with two cache stores. The per-reference vision cache answers whether a photo
 * already has cached analysis, which feeds credit estimates and the default pending set. The
 * longform store supplies cached variants for a preview snapshot's draft token.
 */
@HiltViewModel
class SocialDraftViewModel @Inject constructor(
    private val photoVisionPerRefCacheStore: PhotoVisionPerRefCacheStore,
    private val longformVariantCacheStore: LongformVariantCacheStore,
) : ViewModel() {
    /**
     * Only this class writes the state. Most writes go through update with a copy, but
     * generateVariants and resetForNewSession assign value directly.
     */
    private val _uiState = MutableStateFlow(SocialDraftUiState())
    /**
     * Read-only view for the UI; every field the screen renders comes from this flow.
     */
    internal val uiState: StateFlow<SocialDraftUiState> = _uiState.asStateFlow()

    /**
     * Called once per generateVariants run with the platform, topic and options taken from the
     * post-refresh snapshot. While it is null, generateVariants returns before touching state.
     */
    var variantsProvider: (suspend (platform: SocialPlatform, topic: String, options: SocialCaptionGenerationOptions, allowCloudVisionUpload: Boolean) -> SocialCaptionService.VariantsResult)? = null

    /**
     * Each refreshCreditsRemainingInternal call invokes it up to two times. When it is null, the
     * call only marks the quota fetch as failed.
     */
    var quotaProvider: (suspend () -> QuotaAPIResult)? = null

    /**
     * Used for the first quote match of a session, and again by refreshQuoteMatches while no query
     * has been cached. A null result clears the busy flag and may set an error.
     */
    var quoteMatchProvider: (suspend (allowCloudVisionUpload: Boolean, sessionKey: String) -> QuoteMatchGenerationResult?)? = null

    /**
     * Follow-up matching: it receives the query, mood tags and photo context cached from the last
     * non-null result, the ids of every quote shown so far, whether this round is charged, and the
     * session key.
     */
    var quoteMatchRefreshProvider: (
        suspend (
            query: String,
            moodTags: List<String>,
            photoContext: String,
            shownQuoteIds: List<String>,
            chargeCredits: Boolean,
            sessionKey: String,
        ) -> QuoteMatchGenerationResult?
    )? = null

    /**
     * Read fresh whenever digests are needed (subject resolution, fallback titles, hashtags and
     * variants). A null provider or context yields an empty digest list.
     */
    var fallbackContextProvider: (() -> SocialCaptionService.Context?)? = null

    /**
     * Invoked from applyV2Selection, and only when the selected quote id is non-empty and matches
     * a quote in some stored batch.
     */
    var quoteMatchAdoptProvider: ((quoteId: String) -> Unit)? = null

    /** 每批 V2 结果应用到状态后回调（批次及其下标）。 */
    var onGenerationBatchPersisted: ((batch: CaptionV2BatchEntry, index: Int) -> Unit)? = null

    /**
     * Set to true after a restored or generated V2 batch, and back to false for each new session.
     */
    private var hasPriorSuccessfulGeneration: Boolean = false
    /**
     * Ensures that the cache store's default pending vision refs are seeded at most once per
     * session, even if the billing context is configured again.
     */
    private var didSeedDefaultPendingVLRefs: Boolean = false
    /**
     * Carries the policy's memory between setTargetBodyLength and setCaptionEnhancement, so that
     * enhancement switched on by a long body can be reverted by the policy later.
     */
    private var enhancementForcedByLongBody: Boolean = false
    /**
     * The next three fields are overwritten by every non-null quote-match result. While the query
     * is blank, refreshQuoteMatches falls back to a full generateQuoteMatches.
     */
    private var cachedQuoteMatchQuery: String = ""
    private var cachedQuoteMatchMoodTags: List<String> = emptyList()
    private var cachedQuoteMatchPhotoContext: String = ""
    /**
     * Sent with every quote-match request and regenerated only by resetForNewSession, so all
     * batches in one session share a key.
     */
    private var quoteMatchSessionKey: String = UUID.randomUUID().toString()

    /**
     * Set to true by setTargetBodyLength. While true for a platform, refreshRecommendedBodyLength
     * keeps the user's length as long as that platform still offers it.
     */
    private var userAdjustedBodyLengthByPlatform: MutableMap<SocialPlatform, Boolean> = mutableMapOf()
    /**
     * Options saved per platform. generationOptionsFor reads from it and falls back to fresh
     * defaults when a platform has no entry.
     */
    private var generationOptionsByPlatform: MutableMap<SocialPlatform, SocialCaptionGenerationOptions> = mutableMapOf()

    /**
     * Builds fresh options for a platform and persona. Example: if the recommended length needs
     * caption enhancement but the template's default enhancement is off, the platform's short-form
     * fallback length is used instead. DIANPING always gets the AUTHENTIC_REVIEW archetype
     * override on top.
     */
    fun defaultGenerationOptionsFor(
        platform: SocialPlatform,
        personaArchetype: SocialCaptionArchetype,
        templateId: String? = null,
    ): SocialCaptionGenerationOptions {
        val recommended = SocialCaptionTargetBodyLength.recommended(platform, personaArchetype)
        val enhancement = StylePersonaTemplateApplicator.defaultCaptionEnhancement(templateId)
        // The enhancement flag stays as the template default; only the length is downgraded, so
        // the options never ask for a long body without enhancement.
        val resolvedBody = if (recommended.requiresCaptionEnhancement && !enhancement) {
            SocialCaptionTargetBodyLength.shortFormFallback(platform, recommended)
        } else {
            recommended
        }
        return SocialCaptionGenerationOptions(
            targetBodyLength = resolvedBody,
            captionEnhancement = enhancement,
        ).let { options ->
            if (platform == SocialPlatform.DIANPING) {
                options.copy(archetypeOverride = SocialCaptionArchetype.AUTHENTIC_REVIEW)
            } else {
                options
            }
        }
    }

    /**
     * A saved entry wins over defaults, so options edited on a platform survive switching away and
     * back. Defaults use the state's persona archetype and active template.
     */
    private fun generationOptionsFor(state: SocialDraftUiState): SocialCaptionGenerationOptions {
        return generationOptionsByPlatform[state.platform]
            ?: defaultGenerationOptionsFor(
                platform = state.platform,
                personaArchetype = state.personaArchetype,
                templateId = state.activePersonaTemplateId,
            )
    }

    private fun userAdjustedBodyLength(platform: SocialPlatform): Boolean =
        userAdjustedBodyLengthByPlatform[platform] ?: false

    /**
     * Clears every piece of private session memory before building a blank state, so nothing from
     * the previous session leaks into the defaults. After that, refreshRecommendedBodyLength runs
     * with no platform marked as user-adjusted, so it replaces the default target length with the
     * recommended length for the state's effective archetype and stores the result in the
     * per-platform map.
     */
    fun resetForNewSession(platform: SocialPlatform = SocialPlatform.XIAOHONGSHU) {
        hasPriorSuccessfulGeneration = false
        didSeedDefaultPendingVLRefs = false
        userAdjustedBodyLengthByPlatform = mutableMapOf()
        generationOptionsByPlatform = mutableMapOf()
        cachedQuoteMatchQuery = ""
        cachedQuoteMatchMoodTags = emptyList()
        cachedQuoteMatchPhotoContext = ""
        quoteMatchSessionKey = UUID.randomUUID().toString()
        val authoritativePlatform = platform
        val defaultOptions = defaultGenerationOptionsFor(
            platform = authoritativePlatform,
            personaArchetype = SocialCaptionArchetype.NATURAL_POST,
        )
        _uiState.value = SocialDraftUiState(
            platform = authoritativePlatform,
            generationOptions = defaultOptions,
        )
        refreshRecommendedBodyLength()
    }

    /**
     * Inside one update, stores the outgoing platform's options under that platform, then loads
     * the target's saved options or builds defaults. A copy of the state carrying the new platform
     * is passed so that defaults use the new platform. The recommended length is then recomputed
     * for the new platform.
     */
    fun switchPlatform(platform: SocialPlatform) {
        _uiState.update { state ->
            generationOptionsByPlatform[state.platform] = state.generationOptions
            state.copy(
                platform = platform,
                generationOptions = generationOptionsFor(state.copy(platform = platform)),
            )
        }
        refreshRecommendedBodyLength()
    }

    fun syncPersonaWritingStyle(archetype: SocialCaptionArchetype, detailLevel: SocialCaptionDetailLevel) {
        // When archetype or detail level changes, both per-platform maps are emptied. Every
        // platform then gets fresh defaults and loses any user-adjusted length flag, because old
        // choices were tied to the old persona.
        _uiState.update { state ->
            val dimensionsChanged = state.personaArchetype != archetype ||
                state.personaDetailLevel != detailLevel
            if (dimensionsChanged) {
                generationOptionsByPlatform = mutableMapOf()
                userAdjustedBodyLengthByPlatform = mutableMapOf()
            }
            // With the map just emptied, generationOptionsFor returns defaults built from the new
            // archetype and the active template. When nothing changed, the current options are
            // kept untouched.
            val options = if (dimensionsChanged) {
                generationOptionsFor(
                    state.copy(
                        generationOptions = state.generationOptions.copy(
                            archetypeOverride = null,
                            detailLevelOverride = null,
                        ),
                        personaArchetype = archetype,
                        personaDetailLevel = detailLevel,
                    ),
                )
            } else {
                state.generationOptions
            }
            state.copy(
                personaArchetype = archetype,
                personaDetailLevel = detailLevel,
                generationOptions = options,
            )
        }
        // Runs after the update so the recommendation reflects the new effective archetype.
        refreshRecommendedBodyLength()
    }

    /**
     * Recomputes the recommended length for the platform and effective archetype. The target
     * length follows the recommendation unless the user picked one; a user pick is kept only while
     * the platform still lists it. The result is always written back to the per-platform map.
     */
    fun refreshRecommendedBodyLength() {
        _uiState.update { state ->
            val recommended = SocialCaptionTargetBodyLength.recommended(
                platform = state.platform,
                archetype = state.effectiveArchetype,
            )
            val userAdjusted = userAdjustedBodyLength(state.platform)
            val options = if (!userAdjusted) {
                state.generationOptions.copy(targetBodyLength = recommended)
            } else if (
                !SocialCaptionTargetBodyLength.options(state.platform).contains(state.generationOptions.targetBodyLength)
            ) {
                state.generationOptions.copy(targetBodyLength = recommended)
            } else {
                state.generationOptions
            }
            generationOptionsByPlatform[state.platform] = options
            state.copy(
                recommendedBodyLength = recommended,
                generationOptions = options,
            )
        }
    }

    /**
     * The override is stored as null when it equals the persona archetype, so picking the
     * persona's own archetype means no override. The recommended length is then refreshed for the
     * new effective archetype.
     */
    fun setArchetypeOverride(archetype: SocialCaptionArchetype) {
        _uiState.update { state ->
            val options = state.generationOptions.copy(
                archetypeOverride = if (archetype != state.personaArchetype) archetype else null,
            )
            generationOptionsByPlatform[state.platform] = options
            state.copy(generationOptions = options)
        }
        refreshRecommendedBodyLength()
    }

    /**
     * Restores saved batches only into a state with no batches yet, and only when there is
     * something to restore. The default selection is built from the first entry's pack at batch 0.
     * applyV2Selection then fills title, body and hashtags from that selection.
     */
    fun restorePersistedBatches(entries: List<CaptionV2BatchEntry>) {
        if (_uiState.value.v2Batches.isNotEmpty() || entries.isEmpty()) return
        val packs = entries.first().pack
        _uiState.update { state ->
            state.copy(
                v2Batches = entries,
                activeV2BatchIndex = 0,
                v2CompositeSelection = CaptionV2CompositeSelection.defaults(0, packs, DEFAULT_HASHTAG_COUNT),
            )
        }
        hasPriorSuccessfulGeneration = true
        applyV2Selection()
    }

    /**
     * Like the archetype override, stored as null when it equals the persona's detail level.
     */
    fun setDetailLevelOverride(level: SocialCaptionDetailLevel) {
        _uiState.update { state ->
            state.copy(
                generationOptions = state.generationOptions.copy(
                    detailLevelOverride = level.takeIf { it != state.personaDetailLevel },
                ),
            )
        }
    }

    fun setTopic(topic: String) {
        // Topic is capped at 20 characters; a 25-character input keeps its first 20.
        _uiState.update { it.copy(topic = topic.take(20)) }
    }

    fun setPostHighlight(text: String) {
        // Capped at 100 characters.
        _uiState.update { it.copy(postHighlight = text.take(100)) }
    }

    /**
     * The template id stored here is what generationOptionsFor passes when it builds defaults, so
     * it affects the enhancement default on the next rebuild.
     */
    fun setPersonaScene(templateId: String?, label: String, selfPresent: Boolean) {
        _uiState.update {
            it.copy(
                activePersonaTemplateId = templateId,
                activePersonaLabel = label,
                selfPresentInSelection = selfPresent,
            )
        }
    }

    fun dismissSceneNudge(nudge: PersonaSceneNudge) {
        _uiState.update { state ->
            state.copy(dismissedSceneNudge = nudge)
        }
    }

    /**
     * Clears the user-adjusted flag for the current platform, then forces both the target and the
     * recommended length to CHARS_250 and saves the options. Because the flag is cleared, a later
     * refreshRecommendedBodyLength replaces this length with the platform's recommendation.
     */
    fun applySelfieShortBodyNudge() {
        _uiState.value.platform.let { platform ->
            userAdjustedBodyLengthByPlatform[platform] = false
        }
        _uiState.update { state ->
            val options = state.generationOptions.copy(
                targetBodyLength = SocialCaptionTargetBodyLength.CHARS_250,
            )
            generationOptionsByPlatform[state.platform] = options
            state.copy(
                generationOptions = options,
                recommendedBodyLength = SocialCaptionTargetBodyLength.CHARS_250,
            )
        }
    }

    fun setArticleStyle(style: LongformArticleStyle) {
        _uiState.update { it.copy(articleStyle = style) }
    }

    /**
     * Replaces all four longform form fields in one update, so the UI never sees a mix of old and
     * new values.
     */
    fun setLongformFormState(
        style: LongformArticleStyle,
        topic: String,
        targetTextLength: Int,
        supplementaryValues: List<KeyFactValue>,
    ) {
        _uiState.update {
            it.copy(
                articleStyle = style,
                longformTopic = topic,
                longformTargetTextLength = targetTextLength,
                longformSupplementaryValues = supplementaryValues,
            )
        }
    }

    /**
     * Cached variants are loaded only for a non-null snapshot. A null snapshot clears both the
     * snapshot and the cached variant list.
     */
    fun setLongformPreviewSnapshot(snapshot: LongformDraftPreviewSnapshot?) {
        val cachedVariants = snapshot?.let { loadLongformVariants(it) }.orEmpty()
        _uiState.update {
            it.copy(
                longformPreviewSnapshot = snapshot,
                longformCachedVariants = cachedVariants,
            )
        }
    }

    fun setLongformCachedVariants(variants: List<LongformGenerateVariant>) {
        _uiState.update { it.copy(longformCachedVariants = variants) }
    }

    /**
     * A missing or whitespace-only draft token skips the store entirely. A store miss, or an entry
     * without variants, gives an empty list.
     */
    private fun loadLongformVariants(snapshot: LongformDraftPreviewSnapshot): List<LongformGenerateVariant> {
        val token = snapshot.draftToken?.trim().orEmpty()
        if (token.isEmpty()) return emptyList()
        val entry = longformVariantCacheStore.load(token)
        return entry?.generateVariants ?: emptyList()
    }

    /**
     * Passing null for displayCredits keeps the credits shown from the previous call.
     */
    fun setGroupingBusy(busy: Boolean, displayCredits: Int? = null) {
        _uiState.update {
            it.copy(
                longformGroupingBusy = busy,
                groupingDisplayCredits = displayCredits ?: it.groupingDisplayCredits,
            )
        }
    }

    /**
     * Applies a server grouping result. groupingCreditsPaid is a running sum: 4 already paid plus
     * a delta of 2 gives 6. The remaining credits and attempt counters are replaced outright.
     */
    fun applyGroupingResult(
        grouping: ArticlePhotoGrouping,
        remainingCredits: Int,
        groupingAttempts: Int,
        maxAttempts: Int,
        creditsPaidDelta: Int,
        openEntry: Boolean,
    ) {
        _uiState.update {
            it.copy(
                advancedGrouping = grouping,
                creditsRemaining = remainingCredits,
                groupingAttempts = groupingAttempts,
                maxGroupingAttempts = maxAttempts,
                groupingCreditsPaid = it.groupingCreditsPaid + creditsPaidDelta,
                pendingOpenLongformEntry = openEntry,
            )
        }
    }

    /**
     * Only asks to open the longform entry when no preview snapshot exists yet.
     */
    fun applyLocalGrouping(grouping: ArticlePhotoGrouping) {
        _uiState.update {
            it.copy(
                advancedGrouping = grouping,
                pendingOpenLongformEntry = it.longformPreviewSnapshot == null,
            )
        }
    }

    /**
     * The UI clears the one-shot open request after acting on it, so it fires once.
     */
    fun consumeOpenLongformEntry() {
        _uiState.update { it.copy(pendingOpenLongformEntry = false) }
    }

    /**
     * Each grouping edit reads the current grouping first and does nothing when there is none. The
     * edited grouping is computed from that read, not from the state inside the update lambda.
     */
    fun addGroupingDay() {
        val current = _uiState.value.advancedGrouping ?: return
        _uiState.update {
            it.copy(advancedGrouping = ArticlePhotoGroupingEditing.addDay(current))
        }
    }

    fun addGroupingPoi(dayId: String) {
        val current = _uiState.value.advancedGrouping ?: return
        _uiState.update {
            it.copy(advancedGrouping = ArticlePhotoGroupingEditing.addPoi(current, dayId))
        }
    }

    fun deleteGroupingPoi(poiId: String) {
        val current = _uiState.value.advancedGrouping ?: return
        _uiState.update {
            it.copy(advancedGrouping = ArticlePhotoGroupingEditing.deletePoi(current, poiId))
        }
    }

    fun updateGroupingAnnotation(sectionId: String, text: String) {
        val current = _uiState.value.advancedGrouping ?: return
        _uiState.update {
            it.copy(
                advancedGrouping = ArticlePhotoGroupingEditing.updateAnnotation(current, sectionId, text),
            )
        }
    }

    /**
     * Only fills an empty topic; a typed topic is never overwritten. resolveSubject is given an
     * empty topic, so any result comes from the digests. A result equal to the default subject
     * constant means nothing was found, and the topic stays blank.
     */
    fun suggestTopicFromDigests(digests: List<ImageTextDigest>) {
        if (_uiState.value.topic.isNotBlank()) return
        val resolved = SocialCaptionFallbackService.resolveSubject("", digests)
        if (resolved != FALLBACK_DEFAULT_SUBJECT) {
            _uiState.update { it.copy(topic = resolved) }
        }
    }

    fun setTitle(title: String) {
        _uiState.update { it.copy(titleText = title) }
    }

    fun setBody(body: String) {
        _uiState.update { it.copy(captionBody = body) }
    }

    fun setHashtagsText(text: String) {
        // The raw text and its parsed tag list are stored together so that the selected tags
        // always match the text.
        _uiState.update { it.copy(hashtagsText = text, selectedHashtagTexts = parseHashtags(text)) }
    }

    fun refreshCreditsRemaining() {
        // Runs the fetch in viewModelScope; callers do not wait for it.
        viewModelScope.launch { refreshCreditsRemainingInternal() }
    }

    /**
     * Tries the quota provider twice, with 300 ms between the attempts. Monthly availability is
     * the larger of daily and remaining: daily 50 and remaining 80 give 80. A success clears the
     * failed flag; two failures set it.
     */
    private suspend fun refreshCreditsRemainingInternal() {
        val provider = quotaProvider
        if (provider == null) {
            _uiState.update { it.copy(creditsQuotaFetchFailed = true) }
            return
        }
        repeat(2) { attempt ->
            runCatching { provider() }.onSuccess { quota ->
                _uiState.update {
                    it.copy(
                        creditsRemaining = quota.creditsRemaining,
                        creditsMonthlyAvailable = maxOf(quota.creditsDaily, quota.creditsRemaining),
                        creditsQuotaLoaded = true,
                        creditsQuotaFetchFailed = false,
                    )
                }
                // Returns from the whole function, not just the repeat block, so the failure
                // update below is skipped.
                return
            }
            // Delays only after the first attempt, so there is no wait after the final failure.
            if (attempt + 1 < 2) {
                delay(300)
            }
        }
        _uiState.update { it.copy(creditsQuotaFetchFailed = true) }
    }

    fun setCaptionAngle(angle: SocialCaptionAngle) {
        _uiState.update {
            it.copy(generationOptions = it.generationOptions.copy(angle = angle))
        }
    }

    fun setVoicePreset(preset: SocialVoicePreset) {
        _uiState.update {
            it.copy(generationOptions = it.generationOptions.copy(voicePreset = preset))
        }
    }

    fun setFunLevel(funLevel: SocialCaptionFunLevel) {
        _uiState.update {
            it.copy(generationOptions = it.generationOptions.copy(funLevel = funLevel))
        }
    }

    /**
     * Toggles one direction in the list. Any anchored refine is dropped, so free directions and an
     * anchored refine are never active together.
     */
    fun toggleRefineDirection(direction: SocialCaptionRefineDirection) {
        _uiState.update { state ->
            val directions = state.generationOptions.refineDirections.toMutableList()
            if (directions.contains(direction)) directions.remove(direction) else directions.add(direction)
            val options = state.generationOptions.copy(
                refineDirections = directions,
                anchoredRefine = null,
            )
            generationOptionsByPlatform[state.platform] = options
            state.copy(generationOptions = options)
        }
    }

    /**
     * Tapping the same anchored body id again turns the anchored refine off. Anchoring a different
     * body replaces it with a new anchor with no directions, and clears the free refine
     * directions.
     */
    fun toggleAnchoredRefine(
        bodyID: String,
        bodyText: String,
        source: SocialCaptionAnchorSource = SocialCaptionAnchorSource.BODY,
    ) {
        _uiState.update { state ->
            val anchored = if (state.generationOptions.anchoredRefine?.bodyID == bodyID) {
                state.generationOptions.copy(anchoredRefine = null)
            } else {
                state.generationOptions.copy(
                    refineDirections = emptyList(),
                    anchoredRefine = SocialCaptionAnchoredRefine(
                        bodyID = bodyID,
                        bodyText = bodyText,
                        source = source,
                    ),
                )
            }
            generationOptionsByPlatform[state.platform] = anchored
            state.copy(generationOptions = anchored)
        }
    }

    /**
     * Does nothing when no anchored refine is active. Otherwise toggles a direction inside the
     * anchor and saves the options for the platform.
     */
    fun toggleAnchoredRefineDirection(direction: SocialCaptionRefineDirection) {
        _uiState.update { state ->
            val anchored = state.generationOptions.anchoredRefine?.let { refine ->
                val directions = refine.directions.toMutableList()
                if (directions.contains(direction)) directions.remove(direction) else directions.add(direction)
                state.generationOptions.copy(
                    anchoredRefine = refine.copy(directions = directions),
                )
            } ?: return@update state
            generationOptionsByPlatform[state.platform] = anchored
            state.copy(generationOptions = anchored)
        }
    }

    /**
     * A no-op when nothing is anchored, which avoids a needless save to the per-platform map.
     */
    fun clearAnchoredRefine() {
        _uiState.update { state ->
            if (state.generationOptions.anchoredRefine == null) {
                return@update state
            }
            val options = state.generationOptions.copy(anchoredRefine = null)
            generationOptionsByPlatform[state.platform] = options
            state.copy(generationOptions = options)
        }
    }

    /**
     * Marks the platform as user-adjusted before the update, so later recommendation refreshes
     * keep this choice. The policy may also switch enhancement on for a long length, and it
     * records that in enhancementForcedByLongBody for a later revert.
     */
    fun setTargetBodyLength(targetBodyLength: SocialCaptionTargetBodyLength) {
        userAdjustedBodyLengthByPlatform[_uiState.value.platform] = true
        _uiState.update { state ->
            val outcome = SocialCaptionBodyLengthEnhancementPolicy.applyBodyLengthChange(
                newLength = targetBodyLength,
                currentEnhancement = state.generationOptions.captionEnhancement,
                enhancementForcedByLongBody = enhancementForcedByLongBody,
            )
            enhancementForcedByLongBody = outcome.enhancementForcedByLongBody
            val options = state.generationOptions.copy(
                targetBodyLength = outcome.targetBodyLength,
                captionEnhancement = outcome.captionEnhancement,
            )
            generationOptionsByPlatform[state.platform] = options
            state.copy(generationOptions = options)
        }
    }

    /**
     * The policy may change the body length when enhancement is toggled. It receives the
     * recommended length as the preferred short value to fall back to.
     */
    fun setCaptionEnhancement(enabled: Boolean) {
        _uiState.update { state ->
            val outcome = SocialCaptionBodyLengthEnhancementPolicy.applyEnhancementToggle(
                enabled = enabled,
                currentLength = state.generationOptions.targetBodyLength,
                platform = state.platform,
                preferredShort = state.recommendedBodyLength,
            )
            enhancementForcedByLongBody = outcome.enhancementForcedByLongBody
            val options = state.generationOptions.copy(
                targetBodyLength = outcome.targetBodyLength,
                captionEnhancement = outcome.captionEnhancement,
            )
            generationOptionsByPlatform[state.platform] = options
            state.copy(generationOptions = options)
        }
    }

    /**
     * Changing the ordered refs or modification dates bumps vlCacheRevision so that
     * cache-dependent UI recomputes. The pending set is then filtered and seeded for the new refs.
     */
    fun configureBillingContext(
        orderedRefs: List<String>,
        modificationDates: Map<String, Long>,
        cacheBucket: String = "default",
    ) {
        _uiState.update {
            it.copy(
                billingOrderedRefs = orderedRefs,
                billingModDates = modificationDates,
                billingCacheBucket = cacheBucket,
                vlCacheRevision = it.vlCacheRevision + 1,
            )
        }
        syncPendingVLRefsWithOrderedRefs()
    }

    /**
     * A ref with no known modification date is looked up with 0 seconds. The lookup uses the
     * current cache bucket.
     */
    fun hasVLCache(forRef: String): Boolean {
        val state = _uiState.value
        return photoVisionPerRefCacheStore.hasCache(
            ref = forRef,
            modificationEpochSeconds = state.billingModDates[forRef] ?: 0L,
            bucket = state.billingCacheBucket,
        )
    }

    /**
     * The estimate comes from the ordered billing refs, which refs already have cached vision
     * results, and whether enhancement is on.
     */
    fun currentCreditEstimate(): SocialCaptionCreditEstimate {
        val state = _uiState.value
        return SocialCaptionCreditCalculator.estimateGeneration(
            orderedRefs = state.billingOrderedRefs,
            hasVLCache = ::hasVLCache,
            captionEnhancement = state.generationOptions.captionEnhancement,
        )
    }

    /**
     * Quote matching only needs at least one credit. Caption generation needs the full estimated
     * total: with 3 credits and an estimate of 5 points, this returns true.
     */
    fun hasInsufficientCreditsForGeneration(): Boolean {
        val state = _uiState.value
        if (state.pickerMode == CaptionPickerMode.QUOTE_MATCH) {
            return state.creditsRemaining < 1
        }
        return state.creditsRemaining < currentCreditEstimate().totalPoints
    }

    internal fun setPickerMode(mode: CaptionPickerMode) {
        _uiState.update { state -> state.copy(pickerMode = mode) }
    }

    /**
     * The busy flag is set synchronously before launch, so a second tap while the credit refresh
     * runs returns at the first check. A missing provider returns before the flag is set.
     */
    fun generateQuoteMatches(allowCloudVisionUpload: Boolean = true) {
        if (_uiState.value.isQuoteMatching) return
        val provider = quoteMatchProvider ?: return
        _uiState.update { it.copy(isQuoteMatching = true) }
        viewModelScope.launch {
            refreshCreditsRemainingInternal()
            // The check runs after the refresh so it uses fresh credit numbers. When credits are
            // short, the busy flag is cleared and nothing else changes.
            if (hasInsufficientCreditsForGeneration()) {
                _uiState.update { it.copy(isQuoteMatching = false) }
                return@launch
            }
            _uiState.update { state ->
                state.copy(
                    isQuoteMatching = true,
                    quoteMatchError = null,
                )
            }
            val result = provider(allowCloudVisionUpload, quoteMatchSessionKey)
            // The first match is always recorded as charged.
            applyQuoteMatchResult(result, chargeCredits = true)
        }
    }

    /**
     * With no cached query, defers to a first match. Otherwise a refresh is paid once the number
     * of batches reaches the allowance, and is skipped when credits are short or the state reports
     * the batch maximum. The state read here is also the one whose quote ids are sent as already
     * shown.
     */
    fun refreshQuoteMatches() {
        if (_uiState.value.isQuoteMatching) return
        if (cachedQuoteMatchQuery.isBlank()) {
            generateQuoteMatches()
            return
        }
        val provider = quoteMatchRefreshProvider ?: return
        val state = _uiState.value
        val needsPaidRefresh = state.quoteMatchBatches.size >= allowedQuoteMatchBatches()
        if (needsPaidRefresh && hasInsufficientCreditsForGeneration()) return
        if (state.hasReachedMaxQuoteMatchBatches) return
        viewModelScope.launch {
            _uiState.update { it.copy(isQuoteMatching = true, quoteMatchError = null) }
            val shownIds = state.quoteMatchBatches.flatten().map { it.id }
            val result = provider(
                cachedQuoteMatchQuery,
                cachedQuoteMatchMoodTags,
                cachedQuoteMatchPhotoContext,
                shownIds,
                needsPaidRefresh,
                quoteMatchSessionKey,
            )
            // A successful paid refresh buys another tier, which raises the free allowance by
            // three batches.
            if (needsPaidRefresh && result != null) {
                _uiState.update { it.copy(quoteMatchPurchasedTiers = it.quoteMatchPurchasedTiers + 1) }
            }
            applyQuoteMatchResult(result, chargeCredits = needsPaidRefresh)
        }
    }

    /**
     * Free batches come in tiers of three, with tier count at least one and the total capped at 9.
     * Zero or one tier gives 3, two give 6, and four would give 12, capped to 9.
     */
    private fun allowedQuoteMatchBatches(): Int {
        val tiers = _uiState.value.quoteMatchPurchasedTiers.coerceAtLeast(1)
        return (tiers * 3).coerceAtMost(9)
    }

    /**
     * A null result ends the busy state; it shows an error only when no batch exists yet, so
     * earlier batches stay visible. A non-null result refreshes the cached query context first.
     * Quotes with blank text are dropped; when none remain, no batch is added, but credits, picker
     * mode and a retry message are still set.
     */
    private fun applyQuoteMatchResult(result: QuoteMatchGenerationResult?, chargeCredits: Boolean) {
        if (result == null) {
            _uiState.update { state ->
                state.copy(
                    isQuoteMatching = false,
                    quoteMatchError = state.quoteMatchBatches.isEmpty().takeIf { it }?.let { "未匹配到引用，请稍后重试" },
                )
            }
            return
        }
        cachedQuoteMatchQuery = result.query
        cachedQuoteMatchMoodTags = result.moodTags
        cachedQuoteMatchPhotoContext = result.photoContext
        val quotes = result.quotes.filter { it.text.isNotBlank() }
        _uiState.update { state ->
            val batches = state.quoteMatchBatches.let { existing ->
                if (quotes.isEmpty()) existing else existing + listOf(quotes)
            }
            state.copy(
                creditsRemaining = result.creditsRemaining,
                quoteMatchBatches = batches,
                activeQuoteMatchBatchIndex = batches.lastIndex.takeIf { batches.isNotEmpty() } ?: -1,
                isQuoteMatching = false,
                pickerMode = CaptionPickerMode.QUOTE_MATCH,
                quoteMatchError = if (quotes.isEmpty()) "未匹配到引用，请点击「换一批」重试" else null,
            )
        }
    }

    /**
     * Ignored with no batches; otherwise the index is clamped into range.
     */
    fun selectQuoteMatchBatch(index: Int) {
        _uiState.update { state ->
            if (state.quoteMatchBatches.isEmpty()) return@update state
            state.copy(activeQuoteMatchBatchIndex = index.coerceIn(0, state.quoteMatchBatches.lastIndex))
        }
    }

    /**
     * An index of -1 or out of range gives an empty list.
     */
    fun currentQuoteMatchItems(): List<CaptionQuoteMatch> {
        val state = _uiState.value
        return state.quoteMatchBatches.getOrNull(state.activeQuoteMatchBatchIndex).orEmpty()
    }

    /**
     * Only refs in the billing list can be toggled. Removing is refused when it would leave the
     * set empty, and adding is refused once 18 refs are pending, so the set stays between 1 and
     * 18.
     */
    fun togglePendingVL(ref: String) {
        val state = _uiState.value
        if (ref !in state.billingOrderedRefs) return
        val current = state.pendingVLRefs.toMutableSet()
        if (current.contains(ref)) {
            if (current.size <= 1) return
            current.remove(ref)
        } else {
            if (current.size >= 18) return
            current.add(ref)
        }
        _uiState.update { it.copy(pendingVLRefs = current) }
    }

    /**
     * Drops pending refs that are no longer ordered. The first time the list is non-empty and
     * nothing is pending, the cache store's defaults are used. If the set is still empty, the
     * first ordered ref is added. With 3 ordered refs and an empty default set, that gives the
     * first ref alone.
     */
    private fun syncPendingVLRefsWithOrderedRefs() {
        val state = _uiState.value
        val rawPending = state.pendingVLRefs.filter { it in state.billingOrderedRefs }.toMutableSet()
        val finalPending = if (state.billingOrderedRefs.isEmpty()) {
            rawPending
        } else {
            val seeded = if (!didSeedDefaultPendingVLRefs && rawPending.isEmpty()) {
                didSeedDefaultPendingVLRefs = true
                photoVisionPerRefCacheStore.defaultPendingVLRefs(
                    orderedRefs = state.billingOrderedRefs,
                    modificationEpochSecondsByRef = state.billingModDates,
                    bucket = state.billingCacheBucket,
                ).toMutableSet()
            } else {
                rawPending
            }
            if (seeded.isEmpty()) {
                seeded.add(state.billingOrderedRefs.first())
            }
            seeded
        }
        _uiState.update { it.copy(pendingVLRefs = finalPending) }
    }

    /**
     * Refs uploaded for this pack no longer need vision work, so they leave the pending set. The
     * revision bump lets cache-dependent UI, such as credit estimates, recompute.
     */
    private fun applySuccessfulGeneration(
        state: SocialDraftUiState,
        pack: CaptionV2GenerationPack,
    ): SocialDraftUiState {
        hasPriorSuccessfulGeneration = true
        return state.copy(
            pendingVLRefs = state.pendingVLRefs - pack.uploadedVLRefs,
            vlCacheRevision = state.vlCacheRevision + 1,
        )
    }

    /**
     * Generation runs as refresh credits, check the cost, call the provider, then build the next
     * state from the latest state and the result. The busy flag is set before launch to block
     * re-entry. A missing provider returns before the flag is set.
     */
    fun generateVariants(allowCloudVisionUpload: Boolean = true) {
        if (_uiState.value.isGenerating) return
        val provider = variantsProvider ?: return
        _uiState.update { it.copy(isGenerating = true) }
        viewModelScope.launch {
            refreshCreditsRemainingInternal()
            // This snapshot is taken after the credit refresh. The request inputs come from it,
            // and the results are applied to the state as it stands when the provider returns, so
            // edits made while the provider runs are kept.
            val state = _uiState.value
            if (hasInsufficientCreditsForGeneration()) {
                _uiState.update {
                    it.copy(isGenerating = false, lastBatchUsedOfflineFallback = false, lastGenerationErrorRes = null)
                }
                return@launch
            }
            _uiState.update {
                it.copy(isGenerating = true, lastBatchUsedOfflineFallback = false, lastGenerationErrorRes = null)
            }
            val result = provider(
                state.platform,
                state.topic,
                state.generationOptions,
                allowCloudVisionUpload,
            )
            // The offline check uses the same request inputs, so it can tell whether the returned
            // variants are the locally built fallback batch.
            val offlinePlatform = state.platform
            val offlineTopic = state.topic
            val offlineOptions = state.generationOptions
            val offlineDigests = fallbackContextProvider?.invoke()?.digests ?: emptyList()
            val usedOfflineFallback = SocialCaptionService.isOfflineFallbackBatch(
                variants = result.variants,
                platform = offlinePlatform,
                topic = offlineTopic,
                options = offlineOptions,
                digests = offlineDigests,
            )
            // Results are layered on the state as it is now, not on the pre-request snapshot.
            val latest = _uiState.value
            var nextState = latest.copy(
                isGenerating = false,
                lastGenerationErrorRes = result.failureMessageRes,
                lastBatchUsedOfflineFallback = usedOfflineFallback,
            )
            // With a V2 pack, the anchored text is synced twice. The request-time version is
            // frozen into the pack's options snapshot; the current version becomes the live
            // options, and is saved for the platform when it changed.
            result.v2Pack?.let { pack ->
                val syncedOptions = CaptionV2AnchoredSelectionSync.syncingAnchoredText(
                    options = state.generationOptions,
                    bodies = pack.bodies,
                    quotes = pack.quotes,
                )
                val latestOptions = CaptionV2AnchoredSelectionSync.syncingAnchoredText(
                    options = latest.generationOptions,
                    bodies = pack.bodies,
                    quotes = pack.quotes,
                )
                if (latestOptions != latest.generationOptions) {
                    generationOptionsByPlatform[latest.platform] = latestOptions
                }
                val enrichedPack = pack.copy(
                    generatedAtPlatform = state.platform,
                    effectiveArchetype = state.effectiveArchetype,
                    optionsSnapshot = syncedOptions,
                )
                // The new batch's index equals the old batch count. Only the first batch builds a
                // default selection; later batches keep the user's picks, and adoptingNewBatch
                // reconciles the picks with the anchored refine.
                val batchIndex = latest.v2Batches.size
                val batchEntry = CaptionV2BatchEntry(pack = enrichedPack)
                val updatedBatches = latest.v2Batches + batchEntry
                val baseSelection = if (batchIndex == 0) {
                    CaptionV2CompositeSelection.defaults(batchIndex, enrichedPack, DEFAULT_HASHTAG_COUNT)
                } else {
                    latest.v2CompositeSelection
                }
                val syncedSelection = CaptionV2AnchoredSelectionSync.adoptingNewBatch(
                    composite = baseSelection,
                    selectedQuoteId = latest.selectedQuoteId,
                    anchored = latestOptions.anchoredRefine,
                    newBatchIndex = batchIndex,
                    bodies = enrichedPack.bodies,
                    quotes = enrichedPack.quotes,
                )
                nextState = nextState.copy(
                    v2Batches = updatedBatches,
                    activeV2BatchIndex = batchIndex,
                    v2BatchAppendNotice = updatedBatches.size,
                    v2CompositeSelection = syncedSelection.composite,
                    generationOptions = latestOptions,
                    selectedQuoteId = syncedSelection.selectedQuoteId,
                    creditsRemaining = enrichedPack.creditsRemaining,
                )
                nextState = applySuccessfulGeneration(nextState, enrichedPack)
                // Fills title, body and hashtags from the selection without clearing fields that
                // resolve to nothing.
                nextState = applyV2CompositeSelection(nextState, clearEmptyFields = false)
                Log.i(
                    CAPTION_V2_SELECT_TAG,
                    "batch applied index=$batchIndex anchored=${syncedOptions.anchoredRefine?.bodyID} " +
                        "bodyRef=${syncedSelection.composite.bodyRef} quote=${syncedSelection.selectedQuoteId} " +
                        "caption=${nextState.captionBody.take(48)}",
                )
                // Fires after the new batch has been built into the next state, with the same
                // entry and index.
                onGenerationBatchPersisted?.invoke(batchEntry, batchIndex)
            }
            // An enhanced request that returned neither variants nor a pack is shown as an
            // enhancement failure. Credits are refreshed in the background, and the method stops
            // without merging candidates or building a fallback.
            if (result.variants.isEmpty() && result.v2Pack == null && state.generationOptions.captionEnhancement) {
                nextState = nextState.copy(
                    lastGenerationErrorRes = R.string.social_caption_picker_enhancement_failed,
                )
                refreshCreditsRemaining()
                _uiState.value = nextState
                return@launch
            }
            // Candidates remember the platform and options of the request that produced them, so a
            // later applyCandidate parses them as they were generated.
            val candidates = result.variants.map { variant ->
                DraftCaptionCandidate(variant, state.platform, state.generationOptions)
            }
            val merged = mergeBatch(latest.currentBatch, candidates)
            nextState = nextState.copy(
                currentBatch = merged,
            )
            // For an offline fallback batch, the first merged candidate is applied at once, with
            // fallback hashtags forced.
            if (usedOfflineFallback) {
                merged.firstOrNull()?.let { fallback ->
                    nextState = applyCandidateInternal(nextState, fallback, forceFallbackHashtags = true)
                }
            }
            // Reached when the result carried neither legacy variants nor a V2 pack. A locally
            // built fallback variant, if any, then rewrites title, body and hashtags.
            if (candidates.isEmpty() && result.v2Pack == null) {
                val digests = fallbackContextProvider?.invoke()?.digests ?: emptyList()
                val fallback = SocialCaptionFallbackService.makeFallbackVariants(
                    platform = state.platform,
                    topic = state.topic,
                    options = state.generationOptions,
                    digests = digests,
                ).firstOrNull()
                if (fallback != null) {
                    nextState = applyVariantInternal(nextState, fallback, forceFallbackHashtags = true)
                }
            }
            // Assigned directly, so the state built above replaces whatever the flow holds at this
            // point.
            _uiState.value = nextState
        }
    }

    /**
     * Reports the selected fused quote to the adopt provider when it resolves, then re-renders the
     * draft from the current selection.
     */
    fun applyV2Selection() {
        adoptSelectedFusedQuoteIfNeeded()
        _uiState.update { state -> applyV2CompositeSelection(state, clearEmptyFields = false) }
    }

    /**
     * Only changes which batch is shown; the composite selection and the draft text are left
     * alone. Selecting the batch already shown is a no-op.
     */
    fun selectV2Batch(index: Int) {
        _uiState.update { state ->
            if (state.v2Batches.isEmpty()) return@update state
            val safeIndex = index.coerceIn(0, state.v2Batches.lastIndex)
            if (safeIndex == state.activeV2BatchIndex) return@update state
            state.copy(activeV2BatchIndex = safeIndex)
        }
    }

    fun clearV2BatchAppendNotice() {
        _uiState.update { it.copy(v2BatchAppendNotice = null) }
    }

    // ── 组合选卡 ─────────────

    fun isTitleSelected(batchIndex: Int, index: Int): Boolean =
        _uiState.value.v2CompositeSelection.isTitleSelected(batchIndex, index)

    /**
     * The selected quote id is passed along, so a selected fused quote can affect whether a body
     * card counts as selected.
     */
    fun isBodySelected(batchIndex: Int, index: Int): Boolean {
        val state = _uiState.value
        return state.v2CompositeSelection.isBodySelected(batchIndex, index, state.selectedQuoteId)
    }

    /** 再次点击已选标题即取消选择，否则选中该标题。 */
    fun tapTitleCard(batchIndex: Int, index: Int) {
        // Deselecting a title re-renders with clearEmptyFields on. With no title pick, a
        // title-field platform without a quote gets a synthesized title from the picked body, or
        // an empty title when no body is picked.
        if (isTitleSelected(batchIndex, index)) {
            _uiState.update { state ->
                applyV2CompositeSelection(
                    state.copy(v2CompositeSelection = state.v2CompositeSelection.copy(titleRef = null)),
                    clearEmptyFields = true,
                )
            }
        } else {
            selectTitle(batchIndex, index)
        }
    }

    /**
     * Three outcomes: tapping the anchored body clears only the anchor; tapping the selected body
     * deselects it and drops any anchor and fused quote, clearing empty fields; any other body is
     * selected. An invalid index does nothing.
     */
    fun tapBodyCard(batchIndex: Int, index: Int) {
        val body = _uiState.value.v2Batches.getOrNull(batchIndex)?.pack?.bodies?.getOrNull(index) ?: return
        val state = _uiState.value
        if (state.generationOptions.anchoredRefine?.bodyID == body.id) {
            clearAnchoredRefine()
        } else if (isBodySelected(batchIndex, index)) {
            _uiState.update { current ->
                val options = if (current.generationOptions.anchoredRefine != null) {
                    current.generationOptions.copy(anchoredRefine = null).also {
                        generationOptionsByPlatform[current.platform] = it
                    }
                } else {
                    current.generationOptions
                }
                applyV2CompositeSelection(
                    current.copy(
                        generationOptions = options,
                        v2CompositeSelection = current.v2CompositeSelection.copy(bodyRef = null),
                        selectedQuoteId = null,
                    ),
                    clearEmptyFields = true,
                )
            }
        } else {
            selectBody(batchIndex, index)
        }
    }

    /**
     * Tapping the quote that is the anchored target only clears the anchor; anything else goes
     * through the select and deselect logic.
     */
    fun tapFusedQuoteCard(quote: CaptionQuoteMatch) {
        val anchored = _uiState.value.generationOptions.anchoredRefine
        if (anchored?.bodyID == quote.id) {
            clearAnchoredRefine()
        } else {
            selectFusedQuote(quote)
        }
    }

    fun isFusedQuoteSelected(quoteId: String): Boolean =
        _uiState.value.selectedQuoteId == quoteId

    /**
     * Picking a title never clears other fields; the body and hashtags are re-rendered as they
     * are.
     */
    fun selectTitle(batchIndex: Int, index: Int) {
        _uiState.update { state ->
            applyV2CompositeSelection(
                state.copy(
                    v2CompositeSelection = state.v2CompositeSelection.copy(
                        titleRef = CaptionV2PickRef(batchIndex, index),
                    ),
                ),
                clearEmptyFields = false,
            )
        }
    }

    /** 选择正文槽位；选定正文即清空融合引用选中态。 */
    fun selectBody(batchIndex: Int, index: Int) {
        // An anchored refine survives only when it anchors the very body being picked; a missing
        // body or a different id drops it.
        _uiState.update { state ->
            val selectedBodyId = state.v2Batches.getOrNull(batchIndex)?.pack?.bodies?.getOrNull(index)?.id
            val anchoredRefine = state.generationOptions.anchoredRefine
            val options = if (anchoredRefine != null && (selectedBodyId == null || anchoredRefine.bodyID != selectedBodyId)) {
                state.generationOptions.copy(anchoredRefine = null)
            } else {
                state.generationOptions
            }
            // Reference inequality shows that the copy above ran, so the platform map is written
            // only when the options actually changed.
            if (options !== state.generationOptions) {
                generationOptionsByPlatform[state.platform] = options
            }
            applyV2CompositeSelection(
                state.copy(
                    generationOptions = options,
                    v2CompositeSelection = state.v2CompositeSelection.copy(
                        bodyRef = CaptionV2PickRef(batchIndex, index),
                    ),
                    selectedQuoteId = null,
                ),
                clearEmptyFields = false,
            )
        }
    }

    fun selectFusedQuote(quote: CaptionQuoteMatch) {
        // Tapping the selected quote deselects it and clears empty fields. Selecting a new quote
        // drops an anchor on anything other than this quote, and clears the body pick so the quote
        // text becomes the body. With no title pick, the title is blanked.
        _uiState.update { state ->
            if (state.selectedQuoteId == quote.id) {
                applyV2CompositeSelection(
                    state.copy(selectedQuoteId = null),
                    clearEmptyFields = true,
                )
            } else {
                val strippedGen = state.generationOptions.anchoredRefine?.let { refine ->
                    if (refine.bodyID != quote.id) {
                        state.generationOptions.copy(anchoredRefine = null)
                    } else {
                        state.generationOptions
                    }
                } ?: state.generationOptions
                if (strippedGen !== state.generationOptions) {
                    generationOptionsByPlatform[state.platform] = strippedGen
                }
                applyV2CompositeSelection(
                    state.copy(
                        selectedQuoteId = quote.id,
                        titleText = if (state.v2CompositeSelection.titleRef == null) "" else state.titleText,
                        v2CompositeSelection = state.v2CompositeSelection.copy(bodyRef = null),
                        generationOptions = strippedGen,
                    ),
                    clearEmptyFields = false,
                )
            }
        }
    }

    /**
     * Searches batches oldest first and returns the first matching quote's text; null when the id
     * is in no batch.
     */
    private fun resolvedFusedQuoteText(quoteId: String): String? =
        _uiState.value.v2Batches.firstNotNullOfOrNull { entry ->
            entry.pack.quotes.firstOrNull { it.id == quoteId }?.text
        }

    /**
     * Empty or unknown quote ids are ignored so the adopt provider only hears of quotes that exist
     * in a batch.
     */
    private fun adoptSelectedFusedQuoteIfNeeded() {
        val quoteId = _uiState.value.selectedQuoteId?.takeIf { it.isNotEmpty() } ?: return
        resolvedFusedQuoteText(quoteId) ?: return
        quoteMatchAdoptProvider?.invoke(quoteId)
    }

    fun toggleHashtag(tag: String) {
        // The toggle only changes the selection; applyV2CompositeSelection then rewrites
        // hashtagsText from it.
        _uiState.update { state ->
            applyV2CompositeSelection(
                state.copy(
                    v2CompositeSelection = state.v2CompositeSelection.toggledHashtag(tag),
                ),
                clearEmptyFields = false,
            )
        }
    }

    /** 跨批组合来源的一行说明（≥2 批才展示）。 */
    fun compositeLineageSummary(res: Resources, showsTitle: Boolean): String? {
        // Batch numbers are shown 1-based. A title from batch index 0 and a body from index 2 give
        // two strings joined by the separator. With one batch, or nothing picked, this returns
        // null.
        val state = _uiState.value
        if (state.v2Batches.size <= 1) return null
        val selection = state.v2CompositeSelection
        val parts = buildList {
            if (showsTitle) {
                selection.titleRef?.let { ref ->
                    add(
                        res.getString(
                            R.string.social_caption_picker_composite_title_batch,
                            ref.batchIndex + 1,
                        ),
                    )
                }
            }
            selection.bodyRef?.let { ref ->
                add(
                    res.getString(
                        R.string.social_caption_picker_composite_body_batch,
                        ref.batchIndex + 1,
                    ),
                )
            }
        }
        if (parts.isEmpty()) return null
        return parts.joinToString(COMPOSITE_LINEAGE_SEPARATOR)
    }

    /**
     * Returns an empty string when titles are hidden, nothing is picked or the batch index is
     * stale. The variant index is clamped, so index 5 with 3 titles gives the last title, and an
     * empty title list gives an empty string.
     */
    fun resolvedPreviewTitle(showsTitle: Boolean): String {
        if (!showsTitle) return ""
        val state = _uiState.value
        val ref = state.v2CompositeSelection.titleRef ?: return ""
        if (ref.batchIndex !in state.v2Batches.indices) return ""
        val pack = state.v2Batches[ref.batchIndex].pack
        return pack.titles.getOrNull(ref.variantIndex.coerceIn(0, pack.titles.lastIndex.coerceAtLeast(0)))
            .orEmpty()
    }

    fun resolvedPreviewBody(): String {
        val state = _uiState.value
        // A resolvable, non-empty fused quote wins over the body pick. Without either, the preview
        // is empty.
        val base = state.selectedQuoteId?.let { resolvedFusedQuoteText(it) }?.takeIf { it.isNotEmpty() }
            ?: run {
                val bodyRef = state.v2CompositeSelection.bodyRef ?: return ""
                val batch = state.v2Batches.getOrNull(bodyRef.batchIndex) ?: return ""
                val pack = batch.pack
                pack.bodies.getOrNull(
                    bodyRef.variantIndex.coerceIn(0, pack.bodies.lastIndex.coerceAtLeast(0)),
                )?.text
            }
            ?: return ""
        val tags = state.v2CompositeSelection.selectedHashtagTexts
        // DOUYIN previews never get hashtags appended. Elsewhere, body "Hi" with tags #a and #b
        // becomes "Hi", a blank line, then "#a #b".
        return if (state.platform == SocialPlatform.DOUYIN || tags.isEmpty()) {
            base
        } else {
            "$base\n\n${tags.joinToString(" ")}"
        }
    }

    /**
     * Reuses the last batch's offline flag, so candidates from a fallback batch still get fallback
     * hashtags.
     */
    fun applyCandidate(candidate: DraftCaptionCandidate) {
        _uiState.update { state ->
            applyCandidateInternal(
                state,
                candidate,
                forceFallbackHashtags = state.lastBatchUsedOfflineFallback,
            )
        }
    }

    /**
     * Computed fresh from the current platform, topic and digests each time; nothing is cached.
     */
    fun currentFallbackHashtags(): List<String> {
        val state = _uiState.value
        val digests = fallbackContextProvider?.invoke()?.digests ?: emptyList()
        return SocialCaptionFallbackService.fallbackHashtags(
            platform = state.platform,
            topic = state.topic,
            digests = digests,
        )
    }

    /**
     * Hashtags are parsed again from the editable hashtag text, so manual edits to that text are
     * what gets delivered.
     */
    fun deliverCaption(): SocialDeliverCaption {
        val state = _uiState.value
        return SocialDeliverCaption.make(
            platform = state.platform,
            title = state.titleText,
            body = state.captionBody,
            hashtags = parseHashtags(state.hashtagsText),
        )
    }

    /**
     * Collects every title, body text and hashtag from all batches, in batch order, so new
     * requests can avoid repeats. With no batches it returns null.
     */
    fun antiRepeatPayload(): AntiRepeatPayload? {
        val packs = _uiState.value.v2Batches.map { it.pack }
        if (packs.isEmpty()) return null
        return AntiRepeatPayload(
            previousTitles = packs.flatMap { it.titles },
            previousBodies = packs.flatMap { pack -> pack.bodies.map { it.text } },
            previousHashtags = packs.flatMap { it.hashtags },
        )
    }

    /**
     * Turns the composite selection into title, body and hashtags. Without batches the state is
     * returned as is. Stale batch indexes are skipped, and variant indexes are clamped.
     * clearEmptyFields decides whether a field with nothing selected is blanked or keeps its old
     * text.
     */
    private fun applyV2CompositeSelection(
        state: SocialDraftUiState,
        clearEmptyFields: Boolean = false,
    ): SocialDraftUiState {
        if (state.v2Batches.isEmpty()) return state
        val selection = state.v2CompositeSelection
        var next = state
        val digests = fallbackContextProvider?.invoke()?.digests.orEmpty()
        val effectiveSubject = SocialCaptionFallbackService.resolveSubject(
            topic = state.topic,
            digests = digests,
        )

        // A valid title pick takes its text directly. An empty title list leaves the title text
        // unchanged.
        selection.titleRef?.let { ref ->
            if (ref.batchIndex in state.v2Batches.indices) {
                val pack = state.v2Batches[ref.batchIndex].pack
                if (pack.titles.isNotEmpty()) {
                    val idx = ref.variantIndex.coerceIn(0, pack.titles.lastIndex)
                    next = next.copy(titleText = pack.titles[idx])
                }
            }
        } ?: run {
            when {
                // With no title pick, a title-field platform with no fused quote gets a
                // synthesized fallback title based on the picked body's variant kind, topic and
                // digests.
                state.platform.usesPublishTitleField && state.selectedQuoteId == null -> {
                    val bodyRef = selection.bodyRef
                    if (bodyRef != null) {
                        if (bodyRef.batchIndex in state.v2Batches.indices) {
                            val pack = state.v2Batches[bodyRef.batchIndex].pack
                            if (pack.bodies.isNotEmpty()) {
                                val idx = bodyRef.variantIndex.coerceIn(0, pack.bodies.lastIndex)
                                // A body id that matches no kind's wire value is treated as
                                // HEARTFELT.
                                val kind = SocialCaptionVariantKind.entries.firstOrNull {
                                    it.wireValue == pack.bodies[idx].id
                                } ?: SocialCaptionVariantKind.HEARTFELT
                                next = next.copy(
                                    titleText = SocialCaptionFallbackService.synthesizedFallbackTitle(
                                        platform = state.platform,
                                        topic = effectiveSubject,
                                        variantKind = kind,
                                        options = state.generationOptions,
                                        digests = digests,
                                    ),
                                )
                            }
                        }
                    } else if (clearEmptyFields) {
                        next = next.copy(titleText = "")
                    }
                }
                // A fused quote with no title pick leaves the title blank, but only when empty
                // fields are being cleared.
                clearEmptyFields && state.selectedQuoteId != null && selection.titleRef == null -> {
                    next = next.copy(titleText = "")
                }
                else -> Unit
            }
        }

        // Quote text is searched across all batches; an empty text counts as no quote, so the body
        // pick is used instead.
        val quoteText = state.selectedQuoteId?.let { id ->
            state.v2Batches.firstNotNullOfOrNull { entry ->
                entry.pack.quotes.firstOrNull { it.id == id }?.text
            }
        }?.takeIf { it.isNotEmpty() }

        when {
            // Quote text carries no flagged terms; a picked body brings its pack's flagged terms.
            quoteText != null -> {
                next = next.copy(captionBody = quoteText, flaggedTerms = emptyList())
            }
            selection.bodyRef != null -> {
                val ref = selection.bodyRef
                if (ref != null && ref.batchIndex in state.v2Batches.indices) {
                    val pack = state.v2Batches[ref.batchIndex].pack
                    if (pack.bodies.isNotEmpty()) {
                        val idx = ref.variantIndex.coerceIn(0, pack.bodies.lastIndex)
                        next = next.copy(
                            captionBody = pack.bodies[idx].text,
                            flaggedTerms = pack.flaggedTerms,
                        )
                    }
                }
            }
            clearEmptyFields -> {
                next = next.copy(captionBody = "", flaggedTerms = emptyList())
            }
        }

        // Hashtags are always rewritten from the selection, even when nothing else changed, so the
        // text never drifts from the selected list.
        val selectedHashtags = selection.selectedHashtagTexts
        next = next.copy(
            hashtagsText = selectedHashtags.joinToString(" "),
            selectedHashtagTexts = selectedHashtags,
        )
        return next
    }

    /**
     * Parses a legacy candidate with its own platform and options snapshot, against the subject
     * resolved from the current topic and digests. The parsed title, body, flagged terms and
     * hashtags replace the draft fields.
     */
    private fun applyCandidateInternal(
        state: SocialDraftUiState,
        candidate: DraftCaptionCandidate,
        forceFallbackHashtags: Boolean = false,
    ): SocialDraftUiState {
        val digests = fallbackContextProvider?.invoke()?.digests ?: emptyList()
        val effectiveSubject = SocialCaptionFallbackService.resolveSubject(
            topic = state.topic,
            digests = digests,
        )
        val parsed = SocialCaptionTextParser.parseCaptionForDraft(
            platform = candidate.platform,
            raw = candidate.variant.body,
            flagged = candidate.variant.flaggedTerms ?: emptyList(),
            topic = effectiveSubject,
            variantKind = SocialCaptionVariantKind.entries.firstOrNull { it.wireValue == candidate.variant.id },
            options = candidate.optionsSnapshot,
            digests = digests,
        )
        // Fallback hashtags are forced when the caller asks, or when the last batch came from the
        // offline fallback.
        val hashtags = resolveDraftHashtags(
            platform = candidate.platform,
            parsedHashtags = parsed.hashtags,
            topic = state.topic,
            digests = digests,
            forceFallback = forceFallbackHashtags || state.lastBatchUsedOfflineFallback,
        )
        return state.copy(
            titleText = parsed.title,
            captionBody = parsed.body,
            hashtagsText = hashtags.joinToString(" "),
            selectedHashtagTexts = hashtags,
            flaggedTerms = parsed.flagged,
        )
    }

    /**
     * Parsed hashtags always win. Without any, fallback tags are used only when forced; otherwise
     * the list is empty.
     */
    private fun resolveDraftHashtags(
        platform: SocialPlatform,
        parsedHashtags: List<String>,
        topic: String,
        digests: List<ImageTextDigest>,
        forceFallback: Boolean,
    ): List<String> {
        if (parsedHashtags.isNotEmpty()) return parsedHashtags
        if (forceFallback) {
            return SocialCaptionFallbackService.fallbackHashtags(
                platform = platform,
                topic = topic,
                digests = digests,
            )
        }
        return emptyList()
    }

    /**
     * Wraps a bare variant as a candidate stamped with the state's current platform and options.
     */
    private fun applyVariantInternal(
        state: SocialDraftUiState,
        variant: CaptionVariant,
        forceFallbackHashtags: Boolean = false,
    ): SocialDraftUiState {
        val candidate = DraftCaptionCandidate(
            variant = variant,
            platform = state.platform,
            optionsSnapshot = state.generationOptions,
        )
        return applyCandidateInternal(state, candidate, forceFallbackHashtags)
    }

    /**
     * New candidates go after the existing ones, so earlier picks keep their positions. An empty
     * new batch returns the old list.
     */
    private fun mergeBatch(
        existing: List<DraftCaptionCandidate>,
        newBatch: List<DraftCaptionCandidate>,
    ): List<DraftCaptionCandidate> {
        if (newBatch.isEmpty()) return existing
        return existing + newBatch
    }

    /**
     * Splits on spaces, both commas and newlines, and keeps tokens that start with a hash and have
     * more text. Example: "#a，#b x #" gives #a and #b.
     */
    private fun parseHashtags(text: String): List<String> =
        text.split(' ', '，', ',', '\n')
            .map { it.trim() }
            .filter { it.startsWith("#") && it.length > 1 }

    private companion object {
        /**
         * Number of hashtags a default composite selection starts with.
         */
        const val DEFAULT_HASHTAG_COUNT = 3
        const val COMPOSITE_LINEAGE_SEPARATOR = " · "
        /**
         * suggestTopicFromDigests treats a resolved subject equal to this value as no suggestion.
         */
        const val FALLBACK_DEFAULT_SUBJECT = "今天的好天气"
        /**
         * Log tag for the batch-applied trace in generateVariants.
         */
        const val CAPTION_V2_SELECT_TAG = "SysaTraCaption"
    }
}
