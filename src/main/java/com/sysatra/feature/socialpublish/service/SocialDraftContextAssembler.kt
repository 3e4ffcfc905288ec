/*
 * Builds the prompt context for a social caption draft from local media records. `assemble` lets
 * `SocialDraftAssembler` choose and order the photos. `rebuildContext` keeps an order the caller
 * supplies. Both funnel into `composeDraft`, which combines image digests, the persona or default
 * publish context and the learned style into one `SocialCaptionService.Context`.
 * `reorderAssembled` is a lighter path that reuses the digests and style fields of an earlier
 * context and refreshes only the parts that depend on order and publish context.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.ImageTextDigest
import com.sysatra.feature.socialpublish.domain.PublishContextCopy
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions
import com.sysatra.feature.socialpublish.domain.SocialDraftExtractedItem
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.SocialPublishScenario
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SocialDraftContextAssembler @Inject constructor(
    private val database: SysaTraDatabase,
    private val recommendationService: SocialPublishRecommendationService,
    private val publishContextService: PublishContextService,
    private val realContextBuilder: SocialCaptionRealContextBuilder,
    private val styleProfileRebuildService: StyleProfileRebuildService,
) {
    /**
     * Wrapping the id lets callers tell "no persona chosen" (null selection) apart from "persona
     * chosen with a null id", which are resolved differently below.
     */
    data class PersonaSelection(
        val personaId: String?,
    )

    /**
     * `modificationDatesByRef` covers every input record, keyed by the media id as a string, even
     * records whose ref is not in `orderedRefs`.
     */
    data class AssembledDraft(
        val orderedRefs: List<String>,
        val context: SocialCaptionService.Context,
        val modificationDatesByRef: Map<String, Long>,
        val scenario: SocialPublishScenario? = null,
    )

    /**
     * Flow: published group ids and extracted candidates go to `SocialDraftAssembler`, whose
     * chosen refs and digests go unchanged into `composeDraft`.
     */
    suspend fun assemble(
        records: List<LocalAssetEntity>,
        platform: SocialPlatform,
        preserveUserSelection: Boolean = true,
        familyId: String? = null,
        forceOmitAllNames: Boolean = false,
        personaSelection: PersonaSelection? = null,
    ): AssembledDraft {
        val publishedGroups = recommendationService.publishedGroupIds()
        val candidates = SocialPublishCandidateAdapter.extractedItems(records)
        val draft = SocialDraftAssembler.assembleExtracted(
            items = candidates,
            platform = platform,
            publishedGroupIds = publishedGroups,
            selectionPolicy = if (preserveUserSelection) {
                SocialDraftAssembler.DraftSelectionPolicy.PRESERVE_USER_SELECTION
            } else {
                SocialDraftAssembler.DraftSelectionPolicy.RECOMMEND_FROM_POOL
            },
        )
        return composeDraft(records, draft.orderedRefs, draft.digests, platform, personaSelection, familyId, forceOmitAllNames)
    }

    /**
     * Keeps the caller's order but builds every digest again from scratch, unlike
     * `reorderAssembled`, which reuses earlier ones.
     */
    suspend fun rebuildContext(
        records: List<LocalAssetEntity>,
        orderedRefs: List<String>,
        platform: SocialPlatform,
        personaSelection: PersonaSelection? = null,
        familyId: String? = null,
        forceOmitAllNames: Boolean = false,
    ): AssembledDraft {
        val candidateMap = SocialPublishCandidateAdapter.extractedItems(records)
            .associateBy(SocialDraftExtractedItem::ref)
        // Refs with no matching record are skipped, so `digests` can be shorter than
        // `orderedRefs`. Both are still passed on as they are.
        val digests = orderedRefs.mapNotNull { ref ->
            candidateMap[ref]?.let { item -> ImageDigestBuilder.make(item.extracted, item.place) }
        }
        return composeDraft(records, orderedRefs, digests, platform, personaSelection, familyId, forceOmitAllNames)
    }

    /**
     * Style and publish context are each loaded once here. The same `publishContext` feeds both
     * the enrichment and the final context fields, so the two stay consistent.
     */
    private suspend fun composeDraft(
        records: List<LocalAssetEntity>,
        orderedRefs: List<String>,
        baseDigests: List<ImageTextDigest>,
        platform: SocialPlatform,
        personaSelection: PersonaSelection?,
        familyId: String?,
        forceOmitAllNames: Boolean,
    ): AssembledDraft {
        val effectiveStyle = resolveEffectiveStyle(platform, personaSelection)
        // Refs are media ids turned into strings, so callers must use that same form for lookups
        // to match.
        val recordMap = records.associateBy { it.mediaId.toString() }
        val dates = records.associate { it.mediaId.toString() to PhotoVisionDigestCacheStore.modificationEpochSeconds(it) }
        val publishContext = resolvePublishContext(personaSelection)
        val context = realContextBuilder.build(
            orderedRefs = orderedRefs,
            baseDigests = baseDigests,
            recordsByRef = recordMap,
            enrichment = SocialCaptionRealContextBuilder.Enrichment(
                familyId = familyId,
                publishContext = publishContext,
                forceOmitAllNames = forceOmitAllNames,
            ),
        )
        val styleExamples = PublishContextProfile.sanitizedStyleExamples(publishContext.styleExamples)
        // Persona style examples and few-shot captions from past posts never both appear. Local
        // few-shot is built only when sanitizing leaves no persona examples.
        val localFewShot = if (styleExamples.isEmpty()) {
            val repository = database.publishedRecordDao()
            // Confirmed captions are trimmed, blanks are dropped and exact duplicates are removed
            // before they reach the builder. For example, [" Hi ", "Hi", ""] becomes ["Hi"].
            val confirmedCaptions = repository.getAllConfirmed()
                .map { it.captionText.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
            SocialCaptionFewShotBuilder.build(
                platform = platform,
                contentFocus = publishContext.contentFocus,
                userCaptions = confirmedCaptions,
            )
        } else {
            emptyList()
        }
        return AssembledDraft(
            orderedRefs = orderedRefs,
            modificationDatesByRef = dates,
            context = SocialCaptionService.Context(
                digests = context.digests,
                styleToneOnly = effectiveStyle.toneOnly,
                negativeConstraints = mergedNegativeConstraints(effectiveStyle.dislikedPhrasing, publishContext),
                droppedHashtags = effectiveStyle.droppedHashtags,
                fewShotPositives = localFewShot,
                personaStyleExamples = styleExamples,
                generationOptions = SocialCaptionGenerationOptions(
                    voicePreset = publishContext.voicePreset,
                    realContextHints = context.hints,
                    freshnessTier = context.freshnessTier,
                ),
                publishContextLines = publishContext.promptLines(),
                captionNamePolicy = context.namePolicy,
                selfPresentInSelection = context.selfPresentInSelection,
                layoutStyle = publishContext.layoutStyle,
                captionArchetype = publishContext.captionArchetype,
                detailLevel = publishContext.detailLevel,
                personaPrompt = publishContext.personaPrompt,
                productMode = publishContext.productMode,
                products = publishContext.products,
            ),
        )
    }

    /**
     * Any non-null selection goes to `loadForDraft`, even when `personaId` is null. Only a null
     * selection falls back to `loadEffective`.
     */
    private suspend fun resolvePublishContext(personaSelection: PersonaSelection?): PublishContextProfile = if (personaSelection != null) {
        publishContextService.loadForDraft(personaSelection.personaId)
    } else {
        publishContextService.loadEffective()
    }

    /**
     * Follows the same null-selection rule as `resolvePublishContext`, but scoped to the platform.
     */
    private suspend fun resolveEffectiveStyle(
        platform: SocialPlatform,
        personaSelection: PersonaSelection?,
    ): StyleProfileRebuildService.EffectiveStyle = if (personaSelection != null) {
        styleProfileRebuildService.loadEffectiveStyleForPersona(platform, personaSelection.personaId)
    } else {
        styleProfileRebuildService.loadEffectiveStyle(platform)
    }

    /**
     * The tone, negative constraints, dropped hashtags, few-shot examples, voice preset, layout,
     * archetype and detail level all carry over from `previousContext`. Effective style is not
     * reloaded and few-shot is not rebuilt.
     */
    suspend fun reorderAssembled(
        records: List<LocalAssetEntity>,
        orderedRefs: List<String>,
        previousOrderedRefs: List<String>,
        previousContext: SocialCaptionService.Context,
        platform: SocialPlatform,
        familyId: String? = null,
        forceOmitAllNames: Boolean = false,
        personaSelection: PersonaSelection? = null,
    ): AssembledDraft {
        val recordMap = records.associateBy { it.mediaId.toString() }
        val dates = records.associate { it.mediaId.toString() to PhotoVisionDigestCacheStore.modificationEpochSeconds(it) }
        // `zip` stops at the shorter list. If `previousContext.digests` has fewer entries than
        // `previousOrderedRefs`, the trailing refs count as new and get fresh digests.
        val previousDigestByRef = previousOrderedRefs.zip(previousContext.digests).toMap().toMutableMap()
        // Reuse the previous digests; only refs new to the order get a freshly built digest.
        for (ref in orderedRefs) {
            if (!previousDigestByRef.containsKey(ref)) {
                // A new ref with no record, or whose record yields no extracted item, gets no
                // digest and is left out below.
                val record = recordMap[ref] ?: continue
                val item = SocialPublishCandidateAdapter.extractedItems(listOf(record)).firstOrNull() ?: continue
                previousDigestByRef[ref] = ImageDigestBuilder.make(item.extracted, item.place)
            }
        }
        // Example: previous [a,b], new order [b,c]. Here b reuses its digest, c is built fresh if
        // its record exists, and a drops out.
        val digests = orderedRefs.mapNotNull { ref -> previousDigestByRef[ref] }
        val publishContext = resolvePublishContext(personaSelection)
        val context = realContextBuilder.build(
            orderedRefs = orderedRefs,
            baseDigests = digests,
            recordsByRef = recordMap,
            enrichment = SocialCaptionRealContextBuilder.Enrichment(
                familyId = familyId,
                publishContext = publishContext,
                forceOmitAllNames = forceOmitAllNames,
            ),
        )
        // Only fields that depend on digest order or on the freshly loaded publish context are
        // replaced in the copy.
        return AssembledDraft(
            orderedRefs = orderedRefs,
            modificationDatesByRef = dates,
            context = previousContext.copy(
                digests = context.digests,
                generationOptions = previousContext.generationOptions.copy(
                    realContextHints = context.hints,
                    freshnessTier = context.freshnessTier,
                ),
                publishContextLines = publishContext.promptLines(),
                captionNamePolicy = context.namePolicy,
                selfPresentInSelection = context.selfPresentInSelection,
                personaPrompt = publishContext.personaPrompt,
                productMode = publishContext.productMode,
                products = publishContext.products,
            ),
        )
    }

    /**
     * Merges negative constraints in priority order: learned phrasing first, then taboos wrapped
     * by `PublishContextCopy.taboo`, then questionnaire entries.
     */
    private fun mergedNegativeConstraints(
        learned: List<String>,
        publishContext: PublishContextProfile,
    ): List<String> {
        // The set tracks trimmed values already seen, and the list keeps the output in first-seen
        // order.
        val values = LinkedHashSet<String>()
        val output = ArrayList<String>()
        for (value in learned + publishContext.taboos.map { PublishContextCopy.taboo(it) } + publishContext.questionnaireNegativeConstraints) {
            val cleaned = value.trim()
            // Blank entries are dropped, and a later duplicate loses to the first one. For
            // example, learned [" x ", "y"] plus questionnaire ["x"] gives ["x", "y"].
            if (cleaned.isNotEmpty() && values.add(cleaned)) {
                output += cleaned
            }
        }
        return output
    }
}
