/*
 * Produces social caption variants and quote matches for a post by working through a fixed chain
 * of sources. When image refs are given, it first tries the v2 job through the job orchestrator.
 * Otherwise, or when that job returns neither a pack nor an error, it makes a single legacy cloud
 * request, and it builds local fallback captions when nothing usable comes back. Every variant
 * list passes through normalizeVariants, which swaps in fallback text for captions that are too
 * short and trims or pads the list to three entries. Quote matching first extracts vision context
 * through the v2 orchestrator, then turns it into a query for the quote-match endpoint. The class
 * holds no mutable state beyond its injected collaborators.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import com.sysatra.feature.socialpublish.domain.AntiRepeatPayload
import com.sysatra.feature.socialpublish.domain.CaptionNamePolicy
import com.sysatra.feature.socialpublish.domain.CaptionV2GenerateOutcome
import com.sysatra.feature.socialpublish.domain.CaptionV2GenerationPack
import com.sysatra.feature.socialpublish.domain.CaptionVariant
import com.sysatra.feature.socialpublish.domain.CloudLLMRequest
import com.sysatra.feature.socialpublish.domain.ImageTextDigest
import com.sysatra.feature.socialpublish.domain.ProductItem
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.SocialCaptionAngle
import com.sysatra.feature.socialpublish.domain.SocialCaptionCreditCalculator
import com.sysatra.feature.socialpublish.domain.SocialCaptionCreditEstimate
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationMode
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationSpec
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationUserCopy
import com.sysatra.feature.socialpublish.domain.SocialCaptionStyleExample
import com.sysatra.feature.socialpublish.domain.SocialCaptionVariantKind
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.SocialPublishScenario
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset

import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException

/** Orchestrates cloud caption generation and local fallback. */
@Singleton
class SocialCaptionService @Inject constructor(
    private val client: SocialCaptionClient,
    private val jobOrchestrator: SocialCaptionJobOrchestrator,
    private val v2Orchestrator: SocialCaptionV2Orchestrator,
) {
    /**
     * Bundles every caption input for one generation; all fields have defaults so callers set only
     * what they know. The whole object is handed to the orchestrators, while buildRequest reads
     * only the style, example, context-line, name-policy and self-presence fields.
     */
    data class Context(
        val digests: List<ImageTextDigest> = emptyList(),
        val styleToneOnly: String = "",
        val negativeConstraints: List<String> = emptyList(),
        val droppedHashtags: List<String> = emptyList(),
        val fewShotPositives: List<String> = emptyList(),
        val personaStyleExamples: List<SocialCaptionStyleExample> = emptyList(),
        val generationOptions: SocialCaptionGenerationOptions = SocialCaptionGenerationOptions(),
        val publishContextLines: List<String> = emptyList(),
        val captionNamePolicy: CaptionNamePolicy = CaptionNamePolicy.OMIT_ALL,
        val selfPresentInSelection: Boolean = false,
        val layoutStyle: com.sysatra.feature.socialpublish.domain.SocialCaptionLayoutStyle =
            com.sysatra.feature.socialpublish.domain.SocialCaptionLayoutStyle.NATURAL,
        val captionArchetype: com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype =
            com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype.NATURAL_POST,
        val detailLevel: com.sysatra.feature.socialpublish.domain.SocialCaptionDetailLevel =
            com.sysatra.feature.socialpublish.domain.SocialCaptionDetailLevel.LIGHT,
        val environment: com.sysatra.feature.socialpublish.domain.CaptionEnvironmentContext? = null,
        val reviewType: String? = null,
        val captureSummary: String? = null,
        val captureConfidence: com.sysatra.feature.socialpublish.domain.CaptionContextConfidence? = null,
        val personaPrompt: String = "",
        val productMode: String = "",
        val useWeatherInCopy: Boolean = true,
        val products: List<ProductItem> = emptyList(),
        /** Names of the products picked by the user; empty means all products. */
        val selectedProductNames: Set<String> = emptySet(),
        /** Name of the product flagged as hero in [selectedProductContexts]. */
        val heroProductName: String? = null,
    ) {
        /**
         * Products honoring the picker: an empty selection keeps all products, otherwise only
         * those whose name is selected.
         */
        fun filteredProducts(): List<ProductItem> =
            if (selectedProductNames.isEmpty()) products else products.filter { it.name in selectedProductNames }

        /**
         * Filtered products as request entities (name, description, hero flag); null when no
         * products remain.
         */
        fun selectedProductContexts(): List<SelectedProductContext>? {
            // Example: products A, B and C, a selection of {A, C} and hero C give [A (not hero), C
            // (hero)].
            val filtered = filteredProducts()
            // Returning null rather than an empty list lets callers leave the field out of a
            // request.
            if (filtered.isEmpty()) return null
            return filtered.map {
                // The hero flag is plain name equality, so if the hero is filtered out no entry is
                // flagged, and products that share the hero's name are all flagged.
                SelectedProductContext(name = it.name, description = it.description, isHero = it.name == heroProductName)
            }
        }
    }

    /**
     * failureMessageRes is set only when the v2 job or the legacy request reported an error.
     */
    data class VariantsResult(
        val variants: List<CaptionVariant>,
        val v2Pack: CaptionV2GenerationPack? = null,
        val failureMessageRes: Int? = null,
    )

    /** Maps the root cause of a generation failure to a user-facing hint string resource. */
    fun userFacingGenerationFailureMessage(error: Throwable): Int {
        /**
         * Walks the cause chain to its innermost throwable, so a wrapped job error or socket
         * timeout is still recognised.
         */
        val cause = generateSequence(error) { it.cause }.last()
        return when (cause) {
            is SocialCaptionError.JobFailed -> SocialCaptionGenerationUserCopy.failedHintRes()
            is SocialCaptionError.JobConflict -> SocialCaptionGenerationUserCopy.jobConflictHintRes()
            is java.net.SocketTimeoutException -> SocialCaptionGenerationUserCopy.timeoutHintRes()
            else -> {
                val msg = cause.message.orEmpty()
                // The text match ignores case, so a cause message such as "Read timed out" also
                // gets the timeout hint.
                if (msg.contains("timeout", true) || msg.contains("timed out", true)) {
                    SocialCaptionGenerationUserCopy.timeoutHintRes()
                } else {
                    SocialCaptionGenerationUserCopy.failedHintRes()
                }
            }
        }
    }

    /**
     * Returns v2 results when a pack arrives. Otherwise it returns local fallback or an empty
     * list, depending on captionEnhancement, and when no refs are given or the v2 job returns
     * neither pack nor error it uses the legacy single request.
     */
    suspend fun generateVariants(
        platform: SocialPlatform,
        scenario: SocialPublishScenario,
        topic: String,
        context: Context,
        token: String,
        orderedRefs: List<String> = emptyList(),
        assetModificationDatesByRef: Map<String, Long> = emptyMap(),
        cacheBucket: String = "default",
        pendingVLRefs: Set<String> = emptySet(),
        billingEstimate: SocialCaptionCreditEstimate? = null,
        antiRepeat: AntiRepeatPayload? = null,
        allowCloudVisionUpload: Boolean = true,
    ): VariantsResult {
        // The v2 job is only possible with image refs; with no refs, control goes straight to the
        // enhancement check and the legacy path.
        if (orderedRefs.isNotEmpty()) {
            // Without a caller estimate, every ref is treated as uncached, because hasVLCache
            // always returns false.
            val est = billingEstimate ?: SocialCaptionCreditCalculator.estimateGeneration(
                orderedRefs = orderedRefs,
                hasVLCache = { false },
                captionEnhancement = context.generationOptions.captionEnhancement,
            )
            val outcome = generateV2Pack(
                platform = platform,
                topic = topic,
                orderedRefs = orderedRefs,
                assetModificationDatesByRef = assetModificationDatesByRef,
                context = context,
                pendingVLRefs = pendingVLRefs,
                billingEstimate = est,
                antiRepeat = antiRepeat,
                token = token,
                cacheBucket = cacheBucket,
                allowCloudVisionUpload = allowCloudVisionUpload,
            )
            // The outcome carries either a pack or an error; when both are null, control falls
            // through to the checks after this block.
            val pack = outcome.pack
            if (pack != null) {
                // When the pack has no titles, platforms with a publish title field get default
                // fallback titles; the other platforms keep the empty list.
                val variants = pack.titles.ifEmpty {
                    if (platform.usesPublishTitleField) {
                        SocialCaptionFallbackService.defaultFallbackTitles(
                            platform,
                            topic,
                            context.generationOptions,
                            context.digests,
                        )
                    } else {
                        pack.titles
                    }
                }
                // Each body becomes one variant, and every variant shares the pack-level flagged
                // terms.
                val variantsResult = pack.bodies.map { body ->
                    CaptionVariant(
                        id = body.id,
                        label = body.label,
                        body = body.text,
                        flaggedTerms = pack.flaggedTerms,
                    )
                }
                // The returned pack carries the titles filled in above, not the server's possibly
                // empty list.
                return VariantsResult(
                    variants = normalizeVariants(
                        variants = variantsResult,
                        platform = platform,
                        topic = topic,
                        options = context.generationOptions,
                        digests = context.digests,
                    ),
                    v2Pack = pack.copy(titles = variants),
                )
            }
            outcome.error?.let { error ->
                val failureRes = userFacingGenerationFailureMessage(error)
                // In enhancement mode no template captions are shown; the caller gets an empty
                // list plus the failure hint instead.
                if (context.generationOptions.captionEnhancement) {
                    return VariantsResult(variants = emptyList(), failureMessageRes = failureRes)
                }
                // Outside enhancement mode, a v2 failure yields local fallback variants along with
                // the failure hint.
                val fallback = SocialCaptionFallbackService.makeFallbackVariants(
                    platform = platform,
                    topic = topic,
                    options = context.generationOptions,
                    digests = context.digests,
                )
                return VariantsResult(
                    variants = normalizeVariants(fallback, platform, topic, context.generationOptions, context.digests),
                    failureMessageRes = failureRes,
                )
            }
        }
        // Reached without refs, or when v2 gave neither pack nor error; enhancement mode still
        // refuses the legacy and template paths, and sets no failure message.
        if (context.generationOptions.captionEnhancement) {
            return VariantsResult(variants = emptyList())
        }
        return generateVariantsLegacy(platform, scenario, topic, context, token)
    }

    /**
     * Tries the server's variant array first, then its single body, then local fallback. A failure
     * message is set only when the request threw.
     */
    private suspend fun generateVariantsLegacy(
        platform: SocialPlatform,
        scenario: SocialPublishScenario,
        topic: String,
        context: Context,
        token: String,
    ): VariantsResult {
        val request = buildRequest(
            platform,
            scenario,
            topic,
            context,
            SocialCaptionGenerationMode.VARIANTS,
        )
        // Stays null when the server answered with neither variants nor body, so the fallback
        // below is then returned without a hint.
        var failureRes: Int? = null
        try {
            val result = client.generate(request, token)
            // Server variants get AI declarations stripped and labels filled before normalisation
            // replaces short ones and pads the list to three.
            result.variants?.takeIf { it.isNotEmpty() }?.let { raw ->
                val variants = normalizeVariants(
                    raw.map { cleanedVariant(it, platform) },
                    platform,
                    topic,
                    context.generationOptions,
                    context.digests,
                )
                return VariantsResult(variants)
            }
            // A single body is parsed into one HEARTFELT variant; normalizeVariants then pads it
            // with fallback variants of the other ids.
            result.body?.takeIf { it.isNotEmpty() }?.let { serverBody ->
                val subject = SocialCaptionFallbackService.resolveSubject(topic, context.digests)
                val cleaned = SocialCaptionTextParser.stripAiDeclaration(serverBody)
                val caption = SocialCaptionTextParser.parseCaptionForDraft(
                    platform = platform,
                    raw = cleaned,
                    flagged = result.flagged,
                    topic = subject,
                    variantKind = SocialCaptionVariantKind.HEARTFELT,
                    options = context.generationOptions,
                    digests = context.digests,
                )
                // Non-empty parts are joined by blank lines, e.g. title "T", body "B" and no
                // hashtags give "T\n\nB".
                val full = buildList {
                    if (caption.title.isNotEmpty()) add(caption.title)
                    if (caption.body.isNotEmpty()) add(caption.body)
                    if (caption.hashtags.isNotEmpty()) add(caption.hashtags.joinToString(" "))
                }.joinToString("\n\n")
                val variants = normalizeVariants(
                    listOf(
                        CaptionVariant(
                            id = SocialCaptionVariantKind.HEARTFELT.wireValue,
                            label = SocialCaptionVariantKind.HEARTFELT.displayLabel,
                            body = full,
                            flaggedTerms = caption.flagged,
                        ),
                    ),
                    platform,
                    topic,
                    context.generationOptions,
                    context.digests,
                )
                return VariantsResult(variants)
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so the catch-all does not keep a cancelled coroutine
            // running into the fallback.
            if (e is CancellationException) throw e
            failureRes = userFacingGenerationFailureMessage(e)
        }
        val fallback = SocialCaptionFallbackService.makeFallbackVariants(
            platform = platform,
            topic = topic,
            options = context.generationOptions,
            digests = context.digests,
        )
        return VariantsResult(fallback, failureMessageRes = failureRes)
    }

    /**
     * Single-caption mode returning title, body and flagged terms. Any failure or a missing body
     * gives an empty title, the template body and no flags.
     */
    suspend fun generate(
        platform: SocialPlatform,
        scenario: SocialPublishScenario,
        topic: String,
        context: Context,
        token: String,
    ): Triple<String, String, List<String>> {
        val request = buildRequest(platform, scenario, topic, context, SocialCaptionGenerationMode.SINGLE)
        try {
            val result = client.generate(request, token)
            result.body?.let { raw ->
                val cleaned = SocialCaptionTextParser.stripAiDeclaration(raw)
                val caption = SocialCaptionTextParser.split(platform, cleaned, result.flagged)
                return Triple(caption.title, caption.body, caption.flagged)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
        }
        // Only reached when the request threw or returned a null body.
        return Triple("", templateBody(topic), emptyList())
    }

    data class AppliedVariant(
        val title: String,
        val body: String,
        val flagged: List<String>,
        val full: String,
    )

    /**
     * Re-parses a chosen variant's body into title, body and hashtags, then rebuilds the full
     * deliverable text from those parts for the platform.
     */
    fun applyVariant(variant: CaptionVariant, platform: SocialPlatform): AppliedVariant {
        val caption = SocialCaptionTextParser.parseCaption(platform, variant.body, variant.flagged)
        return AppliedVariant(
            title = caption.title,
            body = caption.body,
            flagged = caption.flagged,
            full = SocialDeliverCaption.make(platform, caption.title, caption.body, caption.hashtags).fullText,
        )
    }

    /**
     * Delegates to the job orchestrator, passing the context's digests separately along with the
     * whole context; onServerPhase receives server phase strings as the job reports them.
     */
    suspend fun generateV2Pack(
        platform: SocialPlatform,
        topic: String,
        orderedRefs: List<String>,
        assetModificationDatesByRef: Map<String, Long>,
        context: Context,
        pendingVLRefs: Set<String>,
        billingEstimate: SocialCaptionCreditEstimate?,
        antiRepeat: AntiRepeatPayload?,
        token: String,
        cacheBucket: String = "default",
        allowCloudVisionUpload: Boolean = true,
        onServerPhase: ((String) -> Unit)? = null,
    ): CaptionV2GenerateOutcome =
        jobOrchestrator.generate(
            platform = platform,
            topic = topic,
            orderedRefs = orderedRefs,
            digests = context.digests,
            assetModificationDatesByRef = assetModificationDatesByRef,
            context = context,
            billingEstimate = billingEstimate,
            antiRepeat = antiRepeat,
            token = token,
            cacheBucket = cacheBucket,
            allowCloudVisionUpload = allowCloudVisionUpload,
            onServerPhase = onServerPhase,
        )

    /**
     * Matches quotes to the photos' extracted context. Returns null when VL extraction yields nothing,
     * the query is blank, or the request fails.
     */
    suspend fun generateQuoteMatches(
        topic: String,
        orderedRefs: List<String>,
        assetModificationDatesByRef: Map<String, Long>,
        context: Context,
        pendingVLRefs: Set<String>,
        cacheBucket: String,
        token: String,
        allowCloudVisionUpload: Boolean = true,
        excludeIDs: List<String> = emptyList(),
        sessionKey: String = "",
    ): QuoteMatchGenerationResult? {
        // Missing vision context ends the match at once with null, before any quote request is
        // made.
        val vl = v2Orchestrator.extractVLContext(
            topic = topic,
            orderedRefs = orderedRefs,
            digests = context.digests,
            assetModificationDatesByRef = assetModificationDatesByRef,
            context = context,
            pendingVLRefs = pendingVLRefs,
            token = token,
            cacheBucket = cacheBucket,
            allowCloudVisionUpload = allowCloudVisionUpload,
        ) ?: return null

        // Query and mood tags come from the extracted batch context plus the topic; a blank query
        // means nothing to search for.
        val (query, moodTags) = QuoteMatchQueryBuilder.buildQuery(vl.batchContext, topic)
        if (query.isBlank()) return null
        val photoContext = QuoteMatchQueryBuilder.buildPhotoContext(vl.batchContext, topic)
        // Any failure of the call or of the mapping yields null instead of an exception.
        return runCatching {
            // This first match always asks for credits to be charged; a blank session key or
            // persona prompt is sent as null.
            val response = client.quoteMatch(
                QuoteMatchAPIRequest(
                    query = query,
                    moodTags = moodTags,
                    excludeIDs = excludeIDs,
                    photoContext = photoContext,
                    chargeCredits = true,
                    sessionKey = sessionKey.ifBlank { null },
                    personaPrompt = context.personaPrompt.ifBlank { null },
                ),
                token,
            )
            QuoteMatchGenerationResult(
                quotes = response.quotes.map { it.toDomain() },
                creditsRemaining = response.creditsRemaining,
                creditsMonthlyAvailable = response.creditsMonthlyAvailable,
                query = query,
                moodTags = moodTags,
                photoContext = photoContext,
            )
        }.getOrNull()
    }

    /** Re-queries quote matches for an existing query; credits are charged only when [chargeCredits] is set. */
    suspend fun refreshQuoteMatches(
        query: String,
        moodTags: List<String>,
        photoContext: String,
        excludeIDs: List<String>,
        token: String,
        chargeCredits: Boolean = false,
        sessionKey: String = "",
        personaPrompt: String = "",
    ): QuoteMatchGenerationResult? =
        runCatching {
            // Same request shape as the first match, but charging depends on the caller's flag and
            // the persona prompt comes in as an argument.
            val response = client.quoteMatch(
                QuoteMatchAPIRequest(
                    query = query,
                    moodTags = moodTags,
                    excludeIDs = excludeIDs,
                    photoContext = photoContext,
                    chargeCredits = chargeCredits,
                    sessionKey = sessionKey.ifBlank { null },
                    personaPrompt = personaPrompt.ifBlank { null },
                ),
                token,
            )
            QuoteMatchGenerationResult(
                quotes = response.quotes.map { it.toDomain() },
                creditsRemaining = response.creditsRemaining,
                creditsMonthlyAvailable = response.creditsMonthlyAvailable,
                query = query,
                moodTags = moodTags,
                photoContext = photoContext,
            )
        }.getOrNull()

    /** Reports that a quote was adopted; blank ids are skipped and failures are ignored. */
    suspend fun adoptQuoteMatch(quoteId: String, token: String) {
        if (quoteId.isBlank()) return
        // The result is discarded, so adoption is fire-and-forget.
        runCatching { client.adoptQuoteMatch(quoteId, token) }
    }

    /**
     * Maps a Context and mode into the legacy cloud request, sending null in place of empty or
     * default values so those fields are omitted.
     */
    private fun buildRequest(
        platform: SocialPlatform,
        scenario: SocialPublishScenario,
        topic: String,
        context: Context,
        mode: SocialCaptionGenerationMode,
    ): CloudLLMRequest {
        val options = context.generationOptions
        // Tone-only style text is sent only for the LIKE_ME preset; every other preset sends an
        // empty string.
        val sanitizedStyleTone = if (options.voicePreset == SocialVoicePreset.LIKE_ME) {
            context.styleToneOnly
        } else {
            ""
        }
        val lines = context.publishContextLines.filter { it.isNotBlank() }
        // Sanitized persona examples take priority; caller few-shot positives are used only when
        // no persona example survives.
        val examples = PublishContextProfile.sanitizedStyleExamples(context.personaStyleExamples)
            .map { it.text }
            .ifEmpty { context.fewShotPositives }
        return CloudLLMRequest(
            platform = platform,
            scenario = scenario,
            topic = topic,
            imageDigests = context.digests,
            styleProfileToneOnly = sanitizedStyleTone,
            negativeStyleConstraints = context.negativeConstraints,
            fewShotPositives = examples.takeIf { it.isNotEmpty() },
            droppedHashtags = context.droppedHashtags,
            generationMode = mode,
            captionAngle = options.angle.takeIf { it != SocialCaptionAngle.AUTO },
            voicePreset = voicePresetForRequest(options.voicePreset),
            funLevel = options.funLevel,
            realContextHints = options.realContextHints.takeIf { it.isNotEmpty() },
            publishContextLines = lines.takeIf { it.isNotEmpty() },
            namePolicy = context.captionNamePolicy,
            selfPresentInSelection = context.selfPresentInSelection.takeIf { it },
        )
    }

    /**
     * NATURAL and LIKE_ME send no preset (LIKE_ME travels as the style tone); the others pass
     * through. Being an exhaustive when on the enum, a new preset will not compile until it gets a
     * branch here.
     */
    private fun voicePresetForRequest(preset: SocialVoicePreset): SocialVoicePreset? =
        when (preset) {
            SocialVoicePreset.NATURAL, SocialVoicePreset.LIKE_ME -> null
            SocialVoicePreset.LITERARY_YOUTH,
            SocialVoicePreset.POET,
            SocialVoicePreset.PLAYFUL,
            SocialVoicePreset.RESTRAINED,
            -> preset
        }

    /**
     * Strips AI declarations from the body and fills a missing label: first with the display label
     * of the kind whose wire value equals the id, then with HEARTFELT's.
     */
    private fun cleanedVariant(variant: CaptionVariant, platform: SocialPlatform): CaptionVariant =
        variant.copy(
            body = SocialCaptionTextParser.stripAiDeclaration(variant.body),
            label = variant.label.takeIf { it.isNotEmpty() }
                ?: (SocialCaptionVariantKind.entries.firstOrNull { it.wireValue == variant.id }?.displayLabel
                    ?: SocialCaptionVariantKind.HEARTFELT.displayLabel),
        )

    /**
     * Returns at most three variants. Too-short ones are replaced by the fallback with the same
     * id, an empty input becomes the full fallback list, and short lists are padded with fallbacks
     * whose ids are not already used.
     */
    private fun normalizeVariants(
        variants: List<CaptionVariant>,
        platform: SocialPlatform,
        topic: String,
        options: com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions,
        digests: List<ImageTextDigest> = emptyList(),
    ): List<CaptionVariant> {
        val fallbackById = SocialCaptionFallbackService.makeFallbackVariants(platform, topic, options, digests)
            .associateBy { it.id }
        var normalized = variants.map { variant ->
            if (meetsMinimumLength(variant, platform)) {
                variant
            } else {
                // A short variant whose id has no fallback counterpart is kept unchanged.
                fallbackById[variant.id] ?: variant
            }
        }
        if (normalized.isEmpty()) {
            return SocialCaptionFallbackService.makeFallbackVariants(platform, topic, options, digests)
        }
        if (normalized.size >= 3) {
            // Extra variants beyond three are dropped in server order.
            return normalized.take(3)
        }
        // Ids are taken before padding, so only fallback ids missing from the normalised list are
        // added.
        val existing = normalized.map { it.id }.toSet()
        val fill = SocialCaptionFallbackService.makeFallbackVariants(platform, topic, options, digests)
        var result = normalized
        // Example: ids [heartfelt, x] with fallbacks heartfelt, a and b give [heartfelt, x, a];
        // with too few unused fallback ids the result stays under three.
        for (variant in fill) {
            if (result.size >= 3) break
            if (variant.id in existing) continue
            result = result + variant
        }
        return result
    }

    private fun meetsMinimumLength(variant: CaptionVariant, platform: SocialPlatform): Boolean {
        // Unknown ids are measured against the HEARTFELT minimum.
        val kind = SocialCaptionVariantKind.entries.firstOrNull { it.wireValue == variant.id }
            ?: SocialCaptionVariantKind.HEARTFELT
        val minimum = SocialCaptionGenerationSpec.minPublishableChars(platform, kind)
        return SocialCaptionGenerationSpec.publishableCharacterCount(platform, variant.body) >= minimum
    }

    companion object {
        /**
         * True when every variant body, once normalised, matches a local fallback body, i.e. the
         * batch holds nothing beyond the offline templates. An empty list is never counted as a
         * fallback batch.
         */
        fun isOfflineFallbackBatch(
            variants: List<CaptionVariant>,
            platform: SocialPlatform,
            topic: String,
            options: com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions,
            digests: List<ImageTextDigest> = emptyList(),
        ): Boolean {
            if (variants.isEmpty()) return false
            val fallbackBodies = SocialCaptionFallbackService.makeFallbackVariants(
                platform,
                topic,
                options,
                digests,
            ).map { SocialCaptionGenerationSpec.normalizedBodyKey(it.body) }.toSet()
            val serverBodies = variants.map { SocialCaptionGenerationSpec.normalizedBodyKey(it.body) }.toSet()
            // Comparison is by set, so order and duplicates do not matter; one body outside the
            // fallback set makes the result false.
            return serverBodies.all { it in fallbackBodies }
        }

        /**
         * Wraps the trimmed topic in a fixed template, using a fixed default label when the topic
         * is blank.
         */
        fun templateBody(topic: String): String {
            val trimmed = topic.trim()
            val label = if (trimmed.isEmpty()) "随手记录" else trimmed
            return "（示例文案 · $label）"
        }
    }
}
