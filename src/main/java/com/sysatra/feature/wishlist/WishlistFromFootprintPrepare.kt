/*
 * Prepares the wishlist in stages against the view model, which holds the shared prepareGeneration
 * counter, the stills, the zone and the applyInjection target. After each suspending step, the
 * captured generation is compared with the model's current one, so a newer preparation makes this
 * one stop without touching state. The first injection rewrites everything using photo-linked
 * places only. A second, non-rewriting injection adds AI places only when there are scanned
 * clusters, the request returns within budget, and it yields at least one place.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlaceSuggestionsAnchor
import com.sysatra.feature.wishlist.domain.WishlistFootprintCluster
import com.sysatra.feature.wishlist.domain.WishlistFootprintLinkFact
import com.sysatra.feature.wishlist.domain.WishlistFootprintManualSelection
import com.sysatra.feature.wishlist.domain.wishlistFootprintBoundPlaces
import com.sysatra.feature.wishlist.domain.wishlistFootprintInject
import com.sysatra.feature.wishlist.domain.wishlistFootprintSuggestionPlaces

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * This is a wall-clock limit in milliseconds on the suggestion request. When it is exceeded,
 * withTimeoutOrNull gives null and preparation ends after the first injection.
 */
private const val PLACE_SUGGESTIONS_BUDGET_MS = 3000L

/**
 * 备选清单的「后台准备」协程：加载照片 POI 关联 → 用已绑定地点注入 →
 * 请求 AI 地点建议（3s 预算，`null` 即不再追加）→ 追加注入。
 * 每一步之后若 generation 已变化则整体弃置。
 */
internal class WishlistFromFootprintPrepare(
    private val generation: Int,
    private val model: WishlistFromFootprintViewModel,
    private val window: LongRange,
    private val scanned: List<WishlistFootprintCluster>,
    private val manual: List<WishlistFootprintManualSelection>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // 在 IO 上加载照片关联；失败（取消除外）视作没有关联。
        val links = try {
            withContext(Dispatchers.IO) { model.loader.photoLinks() }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the broad Exception catch below cannot turn a
            // cancelled job into an empty link list.
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        // Loading the links may have outlasted this preparation, so a superseded run stops before
        // it injects anything.
        if (generation != model.prepareGeneration) return
        // Media ids are converted to strings here so the link facts can be matched by id string.
        val linkFacts = links.map { WishlistFootprintLinkFact(it.poiKey, it.poiDisplayName, it.mediaId.toString()) }
        val bound = wishlistFootprintBoundPlaces(linkFacts, model.stills, window)
        // 先只用已绑定地点注入，AI 来源稍后追加。
        model.applyInjection(
            wishlistFootprintInject(bound, emptyList(), scanned, manual),
            rewritingAll = true,
            generation = generation,
        )
        // With no scanned clusters there are no anchors to send, so the suggestion request is
        // skipped.
        if (scanned.isEmpty() || generation != model.prepareGeneration) return
        // AI 地点建议：超时或失败（取消除外）得到 null，就此结束。
        val suggestions = withTimeoutOrNull(PLACE_SUGGESTIONS_BUDGET_MS) {
            try {
                model.repository.wishlistPlaceSuggestions(scanned.map {
                    WishlistPlaceSuggestionsAnchor(id = it.id, lat = it.latitude, lng = it.longitude)
                })
            } catch (e: CancellationException) {
                // A timeout from withTimeoutOrNull is itself a CancellationException, so
                // rethrowing it here lets the wrapper convert it to null instead of it being
                // swallowed.
                throw e
            } catch (e: Exception) {
                null
            }
        } ?: return
        if (generation != model.prepareGeneration) return
        // The stills are indexed by id for lookups; if two stills share an id, associateBy keeps
        // the last one.
        val stillsById = model.stills.associateBy { it.id }
        val aiPlaces = wishlistFootprintSuggestionPlaces(suggestions.anchors, scanned, stillsById, model.zone)
        if (aiPlaces.isEmpty()) return
        // AI 来源地点随后与已绑定地点一起再注入一次。
        model.applyInjection(
            wishlistFootprintInject(bound, aiPlaces, scanned, manual),
            rewritingAll = false,
            generation = generation,
        )
    }
}
