/*
 * Picks one nearby place for each pending footprint cluster and merges the picks into confirmed in
 * a single state update. Searches run one after another inside viewModelScope, and failed clusters
 * are collected along the way. The merge is computed against one snapshot, and refreshRoute runs
 * after the state has been written.
 */
package com.sysatra.feature.wishlist

import androidx.lifecycle.viewModelScope
import com.sysatra.feature.wishlist.domain.WishlistFootprintCluster
import com.sysatra.feature.wishlist.domain.WishlistFootprintPlace
import com.sysatra.feature.wishlist.domain.wishlistFootprintBulkApplies
import com.sysatra.feature.wishlist.domain.wishlistFootprintBulkPick
import com.sysatra.feature.wishlist.domain.wishlistNearbyPlaces
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 各 pending 領地について近傍 POI を順次検索し、wishlistFootprintBulkPick で 1 つ選ぶ。
 * 手動で確定・無視した領地には触れず（wishlistFootprintBulkApplies でガードする）、それ以外の
 * 領地のみ confirmed に取り込む。選べなかった領地の件数は groupId とともに記録する。
 * confirmed が変わった場合のみ notingDraftStale を適用し、完了後に 1 回だけ refreshRoute する。
 */
internal fun WishlistFromFootprintViewModel.bulkAdoptFootprints(
    pending: List<WishlistFootprintCluster>,
    groupId: String,
) {
    viewModelScope.launch {
        // Holds the picks keyed by cluster id, in the order of pending.
        val fetched = LinkedHashMap<String, WishlistFootprintPlace>()
        val failed = ArrayList<String>()
        for (cluster in pending) {
            val resolved =
                try {
                    val resp = repository.searchPOIs(cluster.latitude, cluster.longitude, null, 3000)
                    val nearby = wishlistNearbyPlaces(resp.items, cluster.latitude, cluster.longitude)
                    wishlistFootprintBulkPick(nearby)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                } ?: run {
                    failed.add(cluster.id)
                    null
                } ?: continue
            fetched[cluster.id] = resolved
        }
        // The snapshot is read after all searches finish, so the applies checks below see any
        // decisions made while the searches ran.
        val snapshot = _uiState.value
        val nextConfirmed = snapshot.confirmed.toMutableMap()
        for ((id, place) in fetched) {
            if (wishlistFootprintBulkApplies(id, snapshot.confirmed.keys, snapshot.ignored)) {
                nextConfirmed[id] = place
            }
        }
        // Counts only the failed clusters that pass the same applies check as the merge. For
        // example, two failures with one since ignored give 1.
        val bulkUndecided =
            failed.count { id ->
                wishlistFootprintBulkApplies(id, snapshot.confirmed.keys, snapshot.ignored)
            }
        // The notice keeps groupId only when at least one cluster is still undecided; otherwise it
        // is set to null.
        _uiState.update {
            val withConfirmed =
                it.copy(
                    confirmed = nextConfirmed,
                    bulkGroupId = null,
                    bulkNoticeGroupId = if (bulkUndecided == 0) null else groupId,
                    bulkNoticeCount = bulkUndecided,
                )
            // Map equality compares entries, so notingDraftStale runs only when a pick actually
            // changed confirmed.
            if (withConfirmed.confirmed != snapshot.confirmed) withConfirmed.notingDraftStale() else withConfirmed
        }
        // Runs once per bulk pass, after the new confirmed map is in state.
        refreshRoute()
    }
}
