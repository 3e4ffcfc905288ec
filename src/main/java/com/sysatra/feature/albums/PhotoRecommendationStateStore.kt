/*
 * Keeps per-photo recommendation state (album suggestions, dismissed batches and profiles, album
 * membership) as one JSON-encoded map stored under a single key in a dedicated DataStore. Every
 * mutator calls loadAll, changes the affected entries in a mutable copy, then hands the whole map
 * to persist, which rewrites the key. The query methods go through stateFor, which also decodes
 * the full map on each call.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Persists [PhotoRecommendationState] in a dedicated Jetpack DataStore (see
 * [photoRecommendationStateDataStore]).
 */
@Singleton
class PhotoRecommendationStateStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * With ignoreUnknownKeys, stored JSON that has fields PhotoRecommendationState does not
     * declare still decodes instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The entire map lives under this one key, so changing its name makes loadAll find nothing and
     * return an empty map.
     */
    private val statesKey = stringPreferencesKey("states_v1")

    /**
     * Returns null when the photo has no entry, or when the stored data is missing or can't be
     * decoded.
     */
    suspend fun stateFor(photoLocalId: String): PhotoRecommendationState? {
        return loadAll()[photoLocalId]
    }

    /**
     * Replaces any existing entry for the photo as a whole, keyed by its photoLocalId.
     */
    suspend fun upsert(state: PhotoRecommendationState) {
        val next = loadAll().toMutableMap()
        next[state.photoLocalId] = state
        persist(next)
    }

    /**
     * Adds [albumId] to the suggested list for each photo; persists only if something changed.
     */
    suspend fun markSuggestedForAlbum(photoLocalIds: Iterable<String>, albumId: String) {
        // Set only when at least one photo actually gains albumId, so if every photo already lists
        // it, nothing is written.
        var dirty = false
        val next = loadAll().toMutableMap()
        for (pid in photoLocalIds) {
            // A photo with no stored entry starts from a fresh default state.
            val cur = next[pid] ?: PhotoRecommendationState(photoLocalId = pid)
            val merged = cur.suggestedForAlbumIDs.toMutableList()
            if (!merged.contains(albumId)) {
                merged.add(albumId)
                next[pid] = cur.copy(suggestedForAlbumIDs = merged)
                dirty = true
            }
        }
        if (dirty) persist(next)
    }

    /**
     * For each photo, adds batchId once, drops albumId from the suggestions and stamps atMillis.
     * It persists even when photoLocalIds is empty, writing the loaded map back unchanged.
     */
    suspend fun recordDismissedBatch(
        batchId: String,
        albumId: String,
        photoLocalIds: Iterable<String>,
        atMillis: Long = System.currentTimeMillis(),
    ) {
        val next = loadAll().toMutableMap()
        for (pid in photoLocalIds) {
            val cur = next[pid] ?: PhotoRecommendationState(photoLocalId = pid)
            val dismissedBatches = cur.dismissedBatchIds.toMutableList()
            if (batchId !in dismissedBatches) dismissedBatches += batchId
            // Despite its name, this holds the suggestions that remain once albumId is removed.
            val dismissedAlbums = cur.suggestedForAlbumIDs.filter { it != albumId }
            next[pid] = cur.copy(
                dismissedBatchIds = dismissedBatches,
                suggestedForAlbumIDs = dismissedAlbums,
                lastUserActionAtMillis = atMillis,
            )
        }
        persist(next)
    }

    suspend fun recordDismissedProfile(
        albumId: String,
        profile: AlbumInferenceProfile,
        photoLocalIds: Iterable<String>,
        atMillis: Long = System.currentTimeMillis(),
    ) {
        // isProfileDismissedForPhoto derives its key the same way, so a dismissal recorded here is
        // found by that check.
        val key = profileKey(albumId, profile)
        val next = loadAll().toMutableMap()
        for (pid in photoLocalIds) {
            val cur = next[pid] ?: PhotoRecommendationState(photoLocalId = pid)
            val keys = cur.dismissedInferenceProfileKeys.toMutableList()
            if (key !in keys) keys += key
            next[pid] = cur.copy(
                dismissedInferenceProfileKeys = keys,
                suggestedForAlbumIDs = cur.suggestedForAlbumIDs.filter { it != albumId },
                lastUserActionAtMillis = atMillis,
            )
        }
        persist(next)
    }

    /**
     * This is the single-photo form of markInAlbumBatch. Adding the same album twice leaves one
     * entry, and the album is also cleared from the suggestions.
     */
    suspend fun markInAlbum(
        photoLocalId: String,
        albumId: String,
        atMillis: Long = System.currentTimeMillis(),
    ) {
        val next = loadAll().toMutableMap()
        val cur = next[photoLocalId] ?: PhotoRecommendationState(photoLocalId = photoLocalId)
        val inAlbums = cur.inAlbumIds.toMutableList()
        if (albumId !in inAlbums) inAlbums += albumId
        val suggested = cur.suggestedForAlbumIDs.filter { it != albumId }
        next[photoLocalId] = cur.copy(
            inAlbumIds = inAlbums,
            suggestedForAlbumIDs = suggested,
            lastUserActionAtMillis = atMillis,
        )
        persist(next)
    }

    /** Marks membership for many photos in one load/save of the state map. */
    suspend fun markInAlbumBatch(photoLocalIds: Iterable<String>, albumId: String) {
        // An empty input returns early, so nothing is loaded or written.
        if (photoLocalIds.none()) return
        // All photos in the batch share this one timestamp, unlike separate markInAlbum calls,
        // which each take their own.
        val now = System.currentTimeMillis()
        val next = loadAll().toMutableMap()
        for (pid in photoLocalIds) {
            val cur = next[pid] ?: PhotoRecommendationState(photoLocalId = pid)
            val inAlbums = cur.inAlbumIds.toMutableList()
            if (albumId !in inAlbums) inAlbums += albumId
            val suggested = cur.suggestedForAlbumIDs.filter { it != albumId }
            next[pid] = cur.copy(
                inAlbumIds = inAlbums,
                suggestedForAlbumIDs = suggested,
                lastUserActionAtMillis = now,
            )
        }
        persist(next)
    }

    suspend fun isBatchDismissedForPhoto(photoLocalId: String, batchId: String): Boolean {
        // A photo with no stored state counts as not dismissed.
        val s = stateFor(photoLocalId) ?: return false
        return batchId in s.dismissedBatchIds
    }

    suspend fun isProfileDismissedForPhoto(
        albumId: String,
        profile: AlbumInferenceProfile,
        photoLocalId: String,
    ): Boolean {
        val key = profileKey(albumId, profile)
        val s = stateFor(photoLocalId) ?: return false
        return key in s.dismissedInferenceProfileKeys
    }

    private suspend fun loadAll(): Map<String, PhotoRecommendationState> {
        // If the key is absent, for example before the first write or after persist removed it,
        // the result is an empty map.
        val raw = context.photoRecommendationStateDataStore.data.first()[statesKey] ?: return emptyMap()
        // JSON that fails to decode is treated the same as having no stored state.
        return runCatching {
            json.decodeFromString(
                MapSerializer(String.serializer(), PhotoRecommendationState.serializer()),
                raw,
            )
        }.getOrDefault(emptyMap())
    }

    private suspend fun persist(states: Map<String, PhotoRecommendationState>) {
        context.photoRecommendationStateDataStore.edit { prefs ->
            if (states.isEmpty()) {
                prefs.remove(statesKey)
            } else {
                prefs[statesKey] = json.encodeToString(
                    MapSerializer(String.serializer(), PhotoRecommendationState.serializer()),
                    states,
                )
            }
        }
    }
}

/**
 * Every method of the store reads and writes through this DataStore, which is stored in a
 * preferences file with this name.
 */
internal val Context.photoRecommendationStateDataStore: DataStore<Preferences> by
  preferencesDataStore(name = "sysatra_photo_recommendation_state")
