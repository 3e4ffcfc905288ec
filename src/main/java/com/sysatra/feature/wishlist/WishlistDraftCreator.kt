/*
 * Saves a draft as a wishlist in steps: create the wishlist once, add each stop not yet added,
 * then reorder the places when route is on. Progress is kept in createdWishlistId and
 * addedPlaceIds on the view model, so a retry after a failure continues with the same wishlist. A
 * changed createGeneration makes the run stop before it writes its results.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistAiDraftStop
import com.sysatra.feature.wishlist.domain.wishlistAiDraftStopsStillNeeded
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * create/addPlace/reorder を順次行う。途中失敗時は createdWishlistId/addedPlaceIds が保持されるため、
 * 再実行時は同じ wishlist に対して未追加分だけを追加する。createGeneration が変わった場合は
 * 結果を反映しない。wishlistQuota 超過は quotaRecovery に割り当てる。
 */
internal suspend fun WishlistFromFootprintViewModel.createWishlistFromDraft(
    generation: Int,
    name: String,
    intro: String,
    state: WishlistFromFootprintUiState,
    routeOn: Boolean,
    stops: List<WishlistAiDraftStop>,
    needPlaceMessage: String,
) {
    try {
        if (generation != createGeneration) return
        // Reuses the id from an earlier attempt, so create is called only on the first run, and
        // the id is stored before any place is added.
        val wishlistId =
            createdWishlistId ?: mutations.create(
                wishlistWriteRequest(name, intro, state.categoryWire, routeOn),
            ).id.also { createdWishlistId = it }
        val remaining =
            wishlistAiDraftStopsStillNeeded(addedPlaceIds.keys, stops)
        for (stop in remaining) {
            if (generation != createGeneration) return
            val created = mutations.addPlace(wishlistId, stop.toWriteRequest())
            // Checked again after the network call, so a place created for an older generation is
            // not recorded.
            if (generation != createGeneration) return
            addedPlaceIds[stop.sourceKey] = created.id
        }
        // Rebuilds the ids in the draft's stop order. For example, three stops with only two
        // recorded ids give a size of 2, not 3, so saving ends with needPlaceMessage.
        val orderedIds = stops.mapNotNull { addedPlaceIds[it.sourceKey] }
        if (orderedIds.size != stops.size) {
            _uiState.update { it.copy(saving = false, saveError = needPlaceMessage) }
            return
        }
        // A single place has nothing to reorder, so reorderPlaces is called only with two or more
        // ids.
        if (routeOn && orderedIds.size > 1) {
            mutations.reorderPlaces(wishlistId, orderedIds)
        }
        if (generation != createGeneration) return
        _uiState.update { it.copy(saving = false, finishedId = wishlistId) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends instead of being shown as a save
        // error.
        throw e
    } catch (e: Exception) {
        if (generation != createGeneration) return
        // A quota error clears saveError and goes to quota; any other error shows its
        // message, empty if null.
        val quota = wishlistQuotaRecoveryOf(e)
        _uiState.update {
            if (quota != null) {
                it.copy(saving = false, saveError = null, quota = quota)
            } else {
                it.copy(saving = false, saveError = e.message.orEmpty())
            }
        }
    }
}
