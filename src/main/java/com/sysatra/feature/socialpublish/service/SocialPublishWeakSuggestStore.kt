/*
 * Keeps one weak recommendation as JSON in a Preferences DataStore, together with its last-shown
 * time, a dismissed group id with its dismissal time, and a cache schema version. save writes the
 * JSON. loadActiveRecommendation decodes it and hides it while its group id matches the dismissed
 * one. dismiss records the id and drops the cache in a single edit. The schema check clears the
 * cache and last-shown time on a version mismatch; loadCached runs it, while
 * loadActiveRecommendation reads the JSON directly.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.sysatra.feature.socialpublish.domain.MomentsGridMode
import com.sysatra.feature.socialpublish.domain.PublishRecommendation
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.SocialPublishScenario
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** 弱连接建议的 Preferences DataStore。 */
private val Context.socialWeakSuggestDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_social_publish_weak_suggest",
)

/**
 * All state lives in the DataStore, so the instance holds only the context and the Json
 * configuration.
 */
@Singleton
class SocialPublishWeakSuggestStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // ignoreUnknownKeys lets JSON that carries extra fields still decode.
    private val json = Json { ignoreUnknownKeys = true }

    // Enums are stored as their wire strings and the grid mode as its image count, then resolved
    // back when loaded.
    @Serializable
    data class CachedWeakRecommendation(
        val groupId: String,
        val scenarioRaw: String,
        val primaryPlatformRaw: String,
        val suggestedImageCount: Int,
        val momentsGridModeRaw: Int? = null,
        val memberRefs: List<String>,
        val previewThumbRefs: List<String>,
    )

    /** 弱推荐存储有任何变更时触发 */
    val weakSuggestUpdated: Flow<Unit> =
        context.socialWeakSuggestDataStore.data.map { }

    suspend fun migrateCacheSchemaIfNeeded() {
        val prefs = context.socialWeakSuggestDataStore.data.first()
        // A missing version reads as null, which differs from 2, so the first run also clears.
        // Dismissal keys are kept.
        if (prefs[Key.cacheSchemaVersion] == CACHE_SCHEMA_VERSION) return
        context.socialWeakSuggestDataStore.edit { mutable ->
            mutable.remove(Key.cachedRecommendationJson)
            mutable.remove(Key.lastWeakSuggestAt)
            mutable[Key.cacheSchemaVersion] = CACHE_SCHEMA_VERSION
        }
    }

    suspend fun loadCached(): CachedWeakRecommendation? {
        migrateCacheSchemaIfNeeded()
        val prefs = context.socialWeakSuggestDataStore.data.first()
        val raw = prefs[Key.cachedRecommendationJson] ?: return null
        // Malformed JSON returns null instead of throwing; the bad entry stays stored.
        return runCatching { json.decodeFromString<CachedWeakRecommendation>(raw) }.getOrNull()
    }

    suspend fun clearCache() {
        context.socialWeakSuggestDataStore.edit { prefs ->
            prefs.remove(Key.cachedRecommendationJson)
        }
    }

    // Returns the stored id as is, with no day check of its own.
    suspend fun dismissedGroupId(): String? {
        val prefs = context.socialWeakSuggestDataStore.data.first()
        return prefs[Key.dismissedGroupId]
    }

    suspend fun daysSinceLastWeakSuggest(
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Int? {
        val prefs = context.socialWeakSuggestDataStore.data.first()
        val last = prefs[Key.lastWeakSuggestAt] ?: return null
        val today = now.toLocalDateIn(zoneId)
        val lastDay = Instant.ofEpochMilli(last).toLocalDateIn(zoneId)
        // Counts local calendar days, not 24-hour spans. For example, last shown at 23:30 and now
        // 00:10 the next day gives 1. A later stored time gives a negative count.
        return ChronoUnit.DAYS.between(lastDay, today).toInt()
    }

    suspend fun markWeakSuggestShown(nowMillis: Long = System.currentTimeMillis()) {
        context.socialWeakSuggestDataStore.edit { it[Key.lastWeakSuggestAt] = nowMillis }
    }

    suspend fun save(recommendation: PublishRecommendation) {
        val cached = CachedWeakRecommendation(
            groupId = recommendation.groupId,
            scenarioRaw = recommendation.scenario.wireValue,
            primaryPlatformRaw = recommendation.primaryPlatform.wireValue,
            suggestedImageCount = recommendation.suggestedImageCount,
            momentsGridModeRaw = recommendation.momentsGridMode?.imageCount,
            memberRefs = recommendation.memberRefs,
            previewThumbRefs = recommendation.previewThumbRefs,
        )
        // Replaces any earlier cache but leaves the dismissed id alone, so re-saving a dismissed
        // groupId stays hidden.
        context.socialWeakSuggestDataStore.edit { prefs ->
            prefs[Key.cachedRecommendationJson] = json.encodeToString(cached)
        }
    }

    suspend fun loadActiveRecommendation(): PublishRecommendation? {
        val prefs = context.socialWeakSuggestDataStore.data.first()
        val raw = prefs[Key.cachedRecommendationJson] ?: return null
        val cached = runCatching { json.decodeFromString<CachedWeakRecommendation>(raw) }.getOrNull() ?: return null
        if (prefs[Key.dismissedGroupId] == cached.groupId) return null
        // An unknown platform falls back to WECHAT_MOMENTS, an unknown scenario to DAILY, and an
        // unknown grid count to null. The aesthetic score is not cached, so it is fixed at 0.55.
        return PublishRecommendation(
            groupId = cached.groupId,
            memberRefs = cached.memberRefs,
            previewThumbRefs = cached.previewThumbRefs,
            scenario = cached.scenarioRaw.toScenarioOrDaily(),
            primaryPlatform = SocialPlatform.entries.firstOrNull { it.wireValue == cached.primaryPlatformRaw }
                ?: SocialPlatform.WECHAT_MOMENTS,
            suggestedImageCount = cached.suggestedImageCount,
            momentsGridMode = cached.momentsGridModeRaw?.let { value ->
                MomentsGridMode.entries.firstOrNull { it.imageCount == value }
            },
            groupAesthetic = 0.55,
        )
    }

    suspend fun dismiss(groupId: String) {
        // A single edit applies the dismissal and the cache removal together.
        context.socialWeakSuggestDataStore.edit { prefs ->
            prefs[Key.dismissedGroupId] = groupId
            prefs[Key.dismissedAt] = System.currentTimeMillis()
            prefs.remove(Key.cachedRecommendationJson)
        }
    }

    suspend fun clearDismissIfNewDay(zoneId: ZoneId = ZoneId.systemDefault()) {
        // Clearing happens once the local calendar day differs from the day of the dismissal.
        // A dismissal without a recorded time is cleared.
        val dismissedAt = context.socialWeakSuggestDataStore.data.first()[Key.dismissedAt]
        val today = Instant.now().toLocalDateIn(zoneId)
        // A dismissal time on today or a later local day keeps the dismissal. The clock is
        // Instant.now(), unlike the injectable now in daysSinceLastWeakSuggest.
        if (dismissedAt != null && !Instant.ofEpochMilli(dismissedAt).toLocalDateIn(zoneId).isBefore(today)) return
        context.socialWeakSuggestDataStore.edit {
            it.remove(Key.dismissedGroupId)
            it.remove(Key.dismissedAt)
        }
    }

    private fun String.toScenarioOrDaily(): SocialPublishScenario =
        SocialPublishScenario.entries.firstOrNull { it.wireValue == this } ?: SocialPublishScenario.DAILY

    // These names are the stored layout; renaming one makes its saved value unreachable.
    private object Key {
        val lastWeakSuggestAt = longPreferencesKey("sysatra.socialPublish.lastWeakSuggestAt")
        val cachedRecommendationJson = stringPreferencesKey("sysatra.socialPublish.weakRecommendJSON")
        val dismissedGroupId = stringPreferencesKey("sysatra.socialPublish.weakDismissedGroupId")
        val dismissedAt = longPreferencesKey("sysatra.socialPublish.weakDismissedAt")
        val cacheSchemaVersion = intPreferencesKey("sysatra.socialPublish.weakCacheSchemaVersion")
    }

    private companion object {
        /**
         * Changing this clears the cached JSON and last-shown time on the next migration check.
         */
        const val CACHE_SCHEMA_VERSION = 2
    }
}
