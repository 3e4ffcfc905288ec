package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PublishedRecordEntity
import com.sysatra.core.database.SocialStyleProfileEntity
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.StyleProfileAggregator
import kotlinx.serialization.json.Json
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max

@Singleton
class StyleProfileRebuildService @Inject constructor(
    private val database: SysaTraDatabase,
    private val activePersonaStore: ActivePersonaStore,
) {

    /**
     * Builds the scope keys under which profiles are stored and looked up. rebuildProfile writes
     * with these keys and the load methods read with them, so both sides must use this builder.
     * The persona and platform keys have different prefixes, so the two kinds cannot clash for an
     * equal id.
     */
    object ScopeKey {
        const val UNIFIED = ""
        fun persona(personaId: String): String = "persona:$personaId"
        fun platform(platform: SocialPlatform): String = "platform:${platform.wireValue}"
    }

    data class StyleLearningStatusSummary(
        val totalSamples: Int,
        val platformStatuses: List<PlatformStatus>,
        val toneDescriptor: String = "",
    ) {
        /**
         * Cold start holds while there are fewer than MIN_TRUSTED_SAMPLES confirmed records. With
         * 3 samples it is true and samplesUntilTrusted is 2.
         */
        val isColdStart: Boolean get() = totalSamples < Spec.MIN_TRUSTED_SAMPLES
        /**
         * max stops the value at zero past the threshold: 9 samples gives max(0, -4) = 0.
         */
        val samplesUntilTrusted: Int get() = max(0, Spec.MIN_TRUSTED_SAMPLES - totalSamples)
    }

    data class PlatformStatus(
        val platform: SocialPlatform,
        val sampleCount: Int,
        val toneDescriptor: String,
    )

    data class PersonaStyleStatusLine(
        val sampleCount: Int,
        val toneDescriptor: String,
    ) {
        /**
         * Uses the same threshold as the summary, applied to a single persona's count or the
         * unified count.
         */
        val isColdStart: Boolean get() = sampleCount < Spec.MIN_TRUSTED_SAMPLES
    }

    data class EffectiveStyle(
        val toneOnly: String,
        val dislikedPhrasing: List<String>,
        val droppedHashtags: List<String>,
    )

    object Spec {
        const val MIN_TRUSTED_SAMPLES = 5
    }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Rebuilds the profile for the given platform, then the unified profile, then the active
     * persona's profile. The active id is read before any rebuild, so a persona switch during the
     * rebuilds does not change which persona profile is written. The persona list is the unified
     * list filtered by personaIdRaw, so no second query is needed.
     */
    suspend fun recomputeAfterAppPublish(platform: SocialPlatform) {
        val activePersonaId = activePersonaStore.activeId()
        rebuildProfile(ScopeKey.platform(platform), fetchConfirmed(platform.wireValue))
        val all = fetchAllConfirmed()
        rebuildProfile(ScopeKey.UNIFIED, all)
        // With no active persona, only the platform and unified profiles are rebuilt.
        if (activePersonaId != null) {
            rebuildProfile(
                ScopeKey.persona(activePersonaId),
                all.filter { it.personaIdRaw == activePersonaId },
            )
        }
    }

    /**
     * After an import, every platform scope is rebuilt, not just one. The full confirmed list is
     * fetched once and reused for the persona filter.
     */
    suspend fun recomputeAfterImport() {
        val all = fetchAllConfirmed()
        rebuildProfile(ScopeKey.UNIFIED, all)
        SocialPlatform.entries.forEach { rebuildProfile(ScopeKey.platform(it), fetchConfirmed(it.wireValue)) }
        // The elvis return stops here when no persona is active, after the unified and platform
        // scopes are already rebuilt.
        val activePersonaId = activePersonaStore.activeId() ?: return
        rebuildProfile(ScopeKey.persona(activePersonaId), all.filter { it.personaIdRaw == activePersonaId })
    }

    suspend fun loadStyleLearningStatus(personaId: String? = null): StyleLearningStatusSummary {
        // The total counts confirmed records directly rather than reading the stored unified
        // profile's sampleCount.
        val totalSamples = fetchAllConfirmed().size
        val platformStatuses = SocialPlatform.entries.map { platform ->
            val scoped = database.socialStyleProfileDao().getByScope(ScopeKey.platform(platform))
            // Uses the stored profile's sampleCount when one exists. Only when it is missing are
            // that platform's confirmed records counted. Per-platform tone is left blank.
            PlatformStatus(platform, scoped?.sampleCount ?: fetchConfirmed(platform.wireValue).size, toneDescriptor = "")
        }
        // Only the tone is taken from this line. The persona falls back to the active one, and to
        // the unified scope when both are null.
        val persona = loadPersonaStyleStatusLine(personaId ?: activePersonaStore.activeId())
        return StyleLearningStatusSummary(
            totalSamples = totalSamples,
            platformStatuses = platformStatuses,
            toneDescriptor = persona.toneDescriptor,
        )
    }

    suspend fun loadPersonaStyleStatusLine(personaId: String?): PersonaStyleStatusLine {
        // With no persona, this returns the unified profile's tone and the count of all confirmed
        // records.
        if (personaId == null) {
            val profile = database.socialStyleProfileDao().getByScope(ScopeKey.UNIFIED)
            return PersonaStyleStatusLine(
                sampleCount = fetchAllConfirmed().size,
                toneDescriptor = profile?.toneDescriptor.orEmpty(),
            )
        }
        val scoped = database.socialStyleProfileDao().getByScope(ScopeKey.persona(personaId))
        // A stored persona profile wins, and both the count and the tone come from it.
        if (scoped != null) {
            return PersonaStyleStatusLine(
                sampleCount = scoped.sampleCount,
                toneDescriptor = scoped.toneDescriptor.orEmpty(),
            )
        }
        // No persona profile yet: count the persona's confirmed records instead.
        val fallback = fetchAllConfirmed().count { it.personaIdRaw == personaId }
        return PersonaStyleStatusLine(sampleCount = fallback, toneDescriptor = "")
    }

    suspend fun loadEffectiveStyle(platform: SocialPlatform, personaId: String? = null): EffectiveStyle {
        // An explicit persona id takes priority over the active one. If both are null, null is
        // passed on and no persona profile is loaded.
        val effectivePersonaId = personaId ?: activePersonaStore.activeId()
        return loadEffectiveStyleForPersona(platform, effectivePersonaId)
    }

    suspend fun loadEffectiveStyleForPersona(
        platform: SocialPlatform,
        personaId: String?,
    ): EffectiveStyle {
        // Loads up to three candidate profiles; the precedence among them is decided in
        // StyleProfileResolver.
        val profiles = loadProfilesForResolve(platform, personaId)
        val resolved = StyleProfileResolver.resolve(platform, personaId, profiles)
        return EffectiveStyle(
            toneOnly = resolved.toneOnly,
            dislikedPhrasing = resolved.dislikedPhrasing,
            droppedHashtags = resolved.droppedHashtags,
        )
    }

    private suspend fun loadProfilesForResolve(
        platform: SocialPlatform,
        personaId: String?,
    ): StyleProfileResolver.ProfilesBundle {
        val dao = database.socialStyleProfileDao()
        // The persona slot is null without any query when personaId is null.
        return StyleProfileResolver.ProfilesBundle(
            unified = dao.getByScope(ScopeKey.UNIFIED),
            platform = dao.getByScope(ScopeKey.platform(platform)),
            persona = personaId?.let { dao.getByScope(ScopeKey.persona(it)) },
        )
    }

    /**
     * Replaces the scope's row via upsert with fresh aggregates and the current time. A record
     * list with no non-blank captions still writes a row, built from an empty caption list.
     */
    private suspend fun rebuildProfile(scopeKey: String, records: List<PublishedRecordEntity>) {
        // Captions are trimmed and blank ones dropped before aggregation, so ["  hi ", " "]
        // becomes ["hi"].
        val captions = records.map { it.captionText.trim() }.filter { it.isNotEmpty() }
        val aggregated = StyleProfileAggregator.aggregate(captions)
        val now = System.currentTimeMillis()
        database.socialStyleProfileDao().upsert(
            SocialStyleProfileEntity(
                scopeKey = scopeKey,
                toneDescriptor = aggregated.toneDescriptor,
                avgCaptionChars = aggregated.avgCaptionChars,
                sampleCount = aggregated.sampleCount,
                lastRebuiltAtMillis = now,
            ),
        )
    }

    private suspend fun fetchAllConfirmed(): List<PublishedRecordEntity> =
        database.publishedRecordDao().getAllConfirmed()

    /**
     * Filters by the platform's wire value, the same string used in ScopeKey.platform.
     */
    private suspend fun fetchConfirmed(platformRaw: String): List<PublishedRecordEntity> =
        database.publishedRecordDao().getConfirmedForPlatform(platformRaw)
}
