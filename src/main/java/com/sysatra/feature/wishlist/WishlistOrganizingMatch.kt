/*
 * Counts the recommended wishlists that the user's recent photo footprint could help clear, and
 * serves that count from memory for five minutes. matchCount checks the cache window, the login
 * tokens and connectivity, then runs countMatches on the IO dispatcher. countMatches narrows the
 * recommendation pool from fetchPool to at most 20 candidates and tests each one against photo
 * signals and place coordinates. lastCount and checkedAtMillis carry state between calls.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.wishlist.domain.WishlistRecommendationShelfSpec
import com.sysatra.feature.wishlist.domain.wishlistClosedAround
import com.sysatra.feature.wishlist.domain.wishlistFootprintCells
import com.sysatra.feature.wishlist.domain.wishlistHitCounts
import com.sysatra.feature.wishlist.domain.wishlistRecallShortlist
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 정리 bottom bar에 숫자 뱃지로 보여 줄 "지금 비워 볼 만한 위시리스트" 개수 산출기.
 * 하단바 어디서나 즉시 떠야 하므로 결과를 [RECHECK_MILLIS] 동안 재사용한다.
 *
 * 사진이 머문 동네로 좁혀 추천 풀에서 TOP 20 후보를 받고, 사진 신호와 카테고리·장소 좌표로 hit가 있는 위시리스트를 센다.
 * 후보 없음·미로그인·오프라인은 0, 계산 실패 시 직전 값을 유지한다.
 */
@Singleton
class WishlistOrganizingMatch @Inject constructor(
    private val repository: SysaTraRepository,
    private val footprint: WishlistLocalFootprint,
    private val photoLinks: WishlistPhotoLinks,
    private val placeCoords: WishlistPlaceCoordsCache,
    private val poolCache: WishlistRecommendationPoolCache,
    private val tokens: AuthTokenStore,
    private val network: NetworkMonitor,
) {
    /**
     * Last returned badge value, reused inside the recheck window and after a failed computation.
     */
    private var lastCount: Int = 0
    /**
     * Zero means nothing has been computed yet, so the first call always recomputes.
     */
    private var checkedAtMillis: Long = 0L

    /** 뱃지 카운트. 직전 계산이 [RECHECK_MILLIS] 내면 즉시 반환(핫패스), 아니면 재계산. 실패 시 last-good. */
    suspend fun matchCount(): Int {
        val now = System.currentTimeMillis()
        // For example, if the last check was at 1,000,000 ms and now is 1,200,000 ms, the 200,000
        // ms gap is under 300,000 ms, so the cached count is returned.
        if (checkedAtMillis > 0L && now - checkedAtMillis < RECHECK_MILLIS) return lastCount
        val userId = tokens.getUserId()?.trim().orEmpty()
        val accessToken = tokens.getAccessToken()?.trim().orEmpty()
        // A null online value counts as offline.
        if (userId.isEmpty() || accessToken.isEmpty() || network.isOnline.value != true) {
            lastCount = 0
            // The zero is timestamped too, so a logged-out or offline result is reused for the
            // whole window.
            checkedAtMillis = now
            return 0
        }
        val count = try {
            countMatches()
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops, instead of the cancellation
            // being treated as a failed count.
            throw cancellation
        } catch (throwable: Throwable) {
            lastCount // last-good 유지(뱃지가 플리커/0 점프로 거짓 신호 만들지 않게)
        }
        lastCount = count
        // The time is stamped even after a failure, which delays the next retry by the full
        // window.
        checkedAtMillis = now
        return count
    }

    private suspend fun countMatches(): Int = withContext(Dispatchers.IO) {
        val stills = footprint.stills()
        var count = 0
        val cells = wishlistFootprintCells(stills)
        val shortlist = wishlistClosedAround(cells)
        // An empty neighbourhood shortlist returns 0 before any network request is made.
        if (shortlist.isEmpty()) return@withContext 0
        val pool = fetchPool()
        if (pool.isEmpty()) return@withContext 0
        val candidates = wishlistRecallShortlist(footprint = shortlist, candidates = pool, excludedIds = emptySet(), limit = 20)
        if (candidates.isEmpty()) return@withContext 0
        val coords = placeCoords.load(candidates.map { it.id })
        val signalIndex = photoLinks.signals(stills)
        candidates.forEach { wl ->
            val places = coords[wl.id].orEmpty().map { it.toScorePlace() }
            val hit = wishlistHitCounts(
                places = places,
                listCategory = wl.category,
                stills = stills,
                signals = signalIndex,
            )
            if (hit.hasHit) count++
        }
        count
    }

    private suspend fun fetchPool(): List<WishlistSummaryDto> {
        poolCache.load()?.let { return it }
        val pageSize = WishlistRecommendationShelfSpec.pageSize
        val first = repository.discoverWishlists(limit = pageSize, offset = 0)
        // The page count is derived from the server total and the size of the first page.
        val pageCount = WishlistRecommendationShelfSpec.pageCount(total = first.total, returned = first.items.size)
        if (pageCount <= 1) {
            poolCache.save(first.items)
            return first.items
        }
        val pool = ArrayList(first.items)
        // Page n is requested at offset n × pageSize. With a page size of 20, page 2 starts at
        // offset 40. A short page ends the loop early.
        for (page in 1 until pageCount) {
            val items = repository.discoverWishlists(
                limit = pageSize,
                offset = page * pageSize,
            ).items
            pool += items
            if (items.size < pageSize) break
        }
        // distinctBy keeps the first occurrence of each id, so items repeated across pages are
        // counted once.
        val deduped = pool.distinctBy { it.id }
        poolCache.save(deduped)
        return deduped
    }

    private companion object {
        /** 뱃지 카운트 재계산 간격(5분). */
        const val RECHECK_MILLIS: Long = 5 * 60 * 1000L
    }
}
