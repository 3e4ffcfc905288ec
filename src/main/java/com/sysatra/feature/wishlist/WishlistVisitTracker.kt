/*
 * Keeps an in-memory view of whether wishlist places were visited: footprint stills, photo-link
 * signals, hotel history and per-hotel capture times. refresh fills all four on IO, and lights
 * then combines them with manual visits without reloading anything. The card methods reload stills
 * only when stillsStale is set, while persist, photosDeleted and invalidateManualEvidence set that
 * flag. The next card read therefore sees their changes. None of these methods synchronise access
 * to the shared fields.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.HotelHistoryProperty
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.matchHotelHistory
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckEffect
import com.sysatra.feature.wishlist.domain.WishlistPhotoSignals
import com.sysatra.feature.wishlist.domain.WishlistVisitLights
import com.sysatra.feature.wishlist.domain.wishlistBoundDeckCards
import com.sysatra.feature.wishlist.domain.wishlistRowEntryCards
import com.sysatra.feature.wishlist.domain.wishlistUnboundDeckCards
import com.sysatra.feature.wishlist.domain.wishlistVisitLights
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 愿望单「是否去过」跟踪：缓存足迹 stills、照片关系 signals、酒店历史与酒店拍摄时间，
 * 并据此派生亮灯结果与各类牌组。读取足迹与照片关系的步骤都在 IO 上执行。
 */
class WishlistVisitTracker(
    private val footprint: WishlistLocalFootprint,
    private val photoLinks: WishlistPhotoLinks,
    private val manualVisits: WishlistManualVisitStore,
    private val autoBind: WishlistPhotoAutoBindRunner? = null,
    private val loadHotelHistory: suspend () -> List<HotelHistoryProperty> = { emptyList() },
) {
    // Starts empty, so lights and anchor called before any load work on no stills.
    var stills: List<WishlistGpsStill> = emptyList()
        private set

    /** 当前 stills 对应的照片关系信号。 */
    var signals: WishlistPhotoSignals = WishlistPhotoSignals.Empty
        private set

    /** 为 true 时，下次使用前需重新读取足迹 stills。 */
    internal var stillsStale = true

    // Keyed by poiId and replaced as a whole on every refresh; a failed read leaves it empty
    // rather than keeping older times.
    private var hotelCaptureTimes: Map<String, List<Long>> = emptyMap()
    // Null means not loaded yet or the last load failed; it is only assigned while null, so once
    // it is loaded this class never loads it again.
    private var hotelHistories: List<HotelHistoryProperty>? = null

    /**
     * 完整刷新：重新读取足迹；有 detail 且有自动绑定时执行自动绑定；读取关系信号；
     * 酒店历史尚未成功加载时加载一次；再读取匹配酒店的拍摄时间。
     * 自动绑定、酒店历史与拍摄时间的失败都不向上抛出（取消除外）。
     */
    suspend fun refresh(
        detail: WishlistDetailDto? = null,
    ) {
        withContext(Dispatchers.IO) {
            stills = footprint.stills()
            if (detail != null && autoBind != null) {
                try {
                    // Runs before photoLinks.signals is read, so the signals are taken after the
                    // auto-bind step.
                    autoBind.applyDetail(detail, stills)
                } catch (c: CancellationException) {
                    // Cancellation is rethrown so the catch of Exception below cannot swallow
                    // coroutine cancellation.
                    throw c
                } catch (_: Exception) {
                    // 自动绑定失败不影响本次刷新。
                }
            }
            signals = photoLinks.signals(stills)
            if (hotelHistories == null) {
                try {
                    hotelHistories = loadHotelHistory()
                } catch (c: CancellationException) {
                    throw c
                } catch (_: Exception) {
                    // 加载失败时保持 null，下次刷新重试。
                }
            }
            // When history has never loaded, an empty list is passed to matchHotelHistory.
            // Collection entries are always excluded.
            val hotels =
                detail?.places.orEmpty().filter { place ->
                    place.kind != "collection" &&
                        matchHotelHistory(place.displayName, place.city, hotelHistories.orEmpty()) != null
                }
            hotelCaptureTimes =
                try {
                    // poiIds are deduplicated through the HashSet before the lookup.
                    photoLinks.hotelCaptureTimes(hotels.mapTo(HashSet()) { it.poiId })
                } catch (c: CancellationException) {
                    throw c
                } catch (_: Exception) {
                    emptyMap()
                }
            // Reached only if footprint.stills and photoLinks.signals did not throw; otherwise the
            // flag keeps its previous value.
            stillsStale = false
        }
    }

    /** 在基础亮灯结果上补充酒店历史与拍摄时间。 */
    fun lights(detail: WishlistDetailDto): WishlistVisitLights {
        // Uses the cached stills and signals as they are, even when stillsStale is true.
        val base = wishlistVisitLights(detail.places, detail.category, stills, signals, manualVisits.currentKeys())
        val placesById = detail.places.associateBy { it.id }
        val enriched =
            base.byPlaceId.mapValues { (placeId, visit) ->
                val place = placesById[placeId]
                // A place id missing from detail, or a poiId with no entry, gives an empty time
                // list.
                val times = place?.let { hotelCaptureTimes[it.poiId] }.orEmpty()
                // History is attached only with capture times: a matching hotel whose poiId has no
                // times gets null, while one with two times gets its match.
                val hotel =
                    if (times.isEmpty() || place == null || place.kind == "collection") {
                        null
                    } else {
                        matchHotelHistory(place.displayName, place.city, hotelHistories.orEmpty())
                    }
                // Both fields are overwritten on every visit, so stale values from base never
                // survive.
                visit.copy(hotelHistory = hotel, hotelCaptureTimesMillis = times)
            }
        return base.copy(byPlaceId = enriched)
    }

    /** Manual visit marks changed: the next card read loads the stills again. */
    fun invalidateManualEvidence() {
        // Only sets the flag; lights keeps using the old stills until a card method reloads them.
        stillsStale = true
    }

    /** stills 中拍摄时间最新的一张。 */
    fun anchor(): WishlistGpsStill? = stills.maxByOrNull { it.takenAtMillis }

    /** 行入口牌组：unbound 时取行入口牌组，否则取已绑定牌组。 */
    suspend fun rowEntryCards(
        place: WishlistPlaceDto,
        snapshot: List<WishlistGpsStill>,
        unbound: Boolean,
    ): List<WishlistGpsStill> {
        withContext(Dispatchers.IO) {
            // Stills are reread only when stale, but signals are reread on every call.
            if (stillsStale) {
                stills = footprint.stills()
            }
            signals = photoLinks.signals(stills)
            stillsStale = false
        }
        // snapshot 中已不在当前 stills 里的照片 id。
        val alive = stills.mapTo(HashSet()) { it.id }
        // Example: snapshot ids {a, b} with current stills {a} give staleIds {b}.
        val staleIds = snapshot.mapNotNullTo(HashSet()) { it.id.takeIf { id -> id !in alive } }
        return if (unbound) {
            wishlistRowEntryCards(
                snapshot,
                signals.boundStillIds,
                staleIds,
                signals.rejected(place.poiId),
            )
        } else {
            // The bound deck only needs the snapshot and staleIds; bound ids and rejections are
            // used only on the unbound path.
            wishlistBoundDeckCards(snapshot, staleIds)
        }
    }

    /** 未绑定牌组：由手动到访时间、亮灯证据、stills 与 signals 在 Default 上派生。 */
    suspend fun unboundCards(
        detail: WishlistDetailDto,
        place: WishlistPlaceDto,
    ): List<WishlistGpsStill> {
        withContext(Dispatchers.IO) {
            // Same conditional reload as rowEntryCards, so a prior invalidation is honoured here
            // too.
            if (stillsStale) {
                stills = footprint.stills()
            }
            signals = photoLinks.signals(stills)
            stillsStale = false
        }
        // lights(detail) is evaluated here with the freshly read stills and signals; a place
        // without a result gives empty evidence.
        return withContext(Dispatchers.Default) {
            wishlistUnboundDeckCards(
                place,
                detail.category,
                manualVisits.visitedAt(place.poiId),
                lights(detail).byPlaceId[place.id]?.evidence.orEmpty(),
                stills,
                signals,
            )
        }
    }

    /** 持久化牌组操作；隐藏或取消隐藏后把 stills 标记为过期。 */
    suspend fun persist(
        place: WishlistPlaceDto,
        effect: WishlistPhotoDeckEffect,
        undoing: Boolean,
        restoreIds: Set<String>,
    ): Set<String> = withContext(Dispatchers.IO) {
        // The set returned by photoLinks.persist is passed back unchanged.
        photoLinks.persist(place.poiId, place.displayName, effect, undoing, restoreIds).also {
            // Only Hide and Unhide mark stills stale; other effects keep the cached stills.
            if (effect is WishlistPhotoDeckEffect.Hide || effect is WishlistPhotoDeckEffect.Unhide) {
                stillsStale = true
            }
        }
    }

    /** 已确认删除时清除并返回全部 id，否则对账后返回其结果；结果非空时把 stills 标记为过期。 */
    suspend fun photosDeleted(
        mediaIds: List<Long>,
        confirmed: Boolean,
    ): List<Long> = withContext(Dispatchers.IO) {
        // Empty input returns without calling photoLinks or touching the flag.
        if (mediaIds.isEmpty()) {
            return@withContext emptyList()
        }
        val handled =
            if (confirmed) {
                // When confirmed, every requested id is returned whatever purgeDeleted does.
                photoLinks.purgeDeleted(mediaIds)
                mediaIds
            } else {
                // When not confirmed, only the ids reconcileDeleted reports are returned.
                photoLinks.reconcileDeleted(mediaIds)
            }
        // Stills become stale only when at least one id was handled.
        if (handled.isNotEmpty()) {
            stillsStale = true
        }
        handled
    }
}
