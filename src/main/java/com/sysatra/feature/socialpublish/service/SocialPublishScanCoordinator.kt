/*
 * Keeps a cached "weak" publish suggestion in step with the first recommendation of the active
 * hub. Each refresh runs under a mutex: the store's daily dismiss reset and schema migration run
 * first. Snapshots of the hub's first recommendation and of the cached one, with the dismissed
 * group and the cooldown, then go to SocialPublishWeakSuggestReconcile, whose action keeps,
 * clears, replaces or creates the cache entry. The other methods read, clear or dismiss the stored
 * suggestion directly, without taking the mutex.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.PublishRecommendation
import com.sysatra.feature.socialpublish.domain.SocialPublishWeakSuggestReconcile
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class SocialPublishScanCoordinator @Inject constructor(
    private val recommendationService: SocialPublishRecommendationService,
    private val weakSuggestStore: SocialPublishWeakSuggestStore,
) {

    /**
     * A coroutine Mutex is not reentrant, so code inside the locked block must not call
     * refreshWeakRecommendation again.
     */
    private val refreshMutex = Mutex()
    /**
     * Set once a refresh sees a hub recommendation and never reset here; it is read only when
     * skipIfAlreadyResolved is true.
     */
    private var didReconcileWithRecommendation = false

    suspend fun refreshWeakRecommendation(skipIfAlreadyResolved: Boolean = false) {
        refreshMutex.withLock {
            weakSuggestStore.clearDismissIfNewDay()
            weakSuggestStore.migrateCacheSchemaIfNeeded()
            // The early return comes after the day reset and migration, so those two steps still
            // run on every call.
            if (skipIfAlreadyResolved && didReconcileWithRecommendation) return@withLock
            val hub = recommendationService.loadActiveHub()
            val recommendation = hub.recommendations.firstOrNull()
            if (recommendation != null) didReconcileWithRecommendation = true
            // This is null when the hub has no recommendations, and the reconcile action then
            // receives a null hubFirst.
            val latest = recommendation?.toCacheSnapshot()
            val cached = weakSuggestStore.loadCached()?.toCacheSnapshot()
            val dismissedGroupId = weakSuggestStore.dismissedGroupId()
            val cooldownDays = weakSuggestStore.daysSinceLastWeakSuggest()

            when (
                SocialPublishWeakSuggestReconcile.action(
                    hubFirst = latest,
                    cached = cached,
                    dismissedGroupId = dismissedGroupId,
                    daysSinceLastSuggest = cooldownDays,
                )
            ) {
                SocialPublishWeakSuggestReconcile.Action.Keep -> return@withLock
                SocialPublishWeakSuggestReconcile.Action.Clear -> weakSuggestStore.clearCache()
                // If the recommendation is null, Replace and Create leave the store unchanged.
                SocialPublishWeakSuggestReconcile.Action.Replace ->
                    recommendation?.let { weakSuggestStore.save(it) }
                // Only a newly created suggestion is recorded as shown.
                SocialPublishWeakSuggestReconcile.Action.Create ->
                    recommendation?.let {
                        weakSuggestStore.save(it)
                        weakSuggestStore.markWeakSuggestShown()
                    }
            }
        }
    }

    suspend fun reloadFromCache(): PublishRecommendation? =
        weakSuggestStore.loadActiveRecommendation()

    suspend fun discardCachedRecommendation() {
        weakSuggestStore.clearCache()
    }

    suspend fun dismissWeakSuggest(groupId: String) {
        weakSuggestStore.dismiss(groupId)
    }

    /**
     * Both mappers build the same snapshot type, so the reconcile step compares hub and cache on
     * the same four fields.
     */
    private fun PublishRecommendation.toCacheSnapshot() =
        SocialPublishWeakSuggestReconcile.CacheSnapshot(
            groupId = groupId,
            memberRefs = memberRefs,
            suggestedImageCount = suggestedImageCount,
            previewThumbRefs = previewThumbRefs,
        )

    private fun SocialPublishWeakSuggestStore.CachedWeakRecommendation.toCacheSnapshot() =
        SocialPublishWeakSuggestReconcile.CacheSnapshot(
            groupId = groupId,
            memberRefs = memberRefs,
            suggestedImageCount = suggestedImageCount,
            previewThumbRefs = previewThumbRefs,
        )
}
