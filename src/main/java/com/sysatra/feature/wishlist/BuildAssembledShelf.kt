/*
 * Builds the recommendation shelf. Stills become footprint cells and a closed area, and pool
 * entries near that area form a shortlist minus excluded ids. Loaded places plus local photo
 * signals give hit counts that rank the shortlist. Shelf entries then get local covers, and the
 * shelf is returned with the hit counts.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.wishlistHitCounts
import com.sysatra.feature.wishlist.domain.wishlistClosedAround
import com.sysatra.feature.wishlist.domain.wishlistFootprintCells
import com.sysatra.feature.wishlist.domain.wishlistRecallShortlist
import com.sysatra.feature.wishlist.domain.wishlistRankRecommendationHits
import com.sysatra.feature.wishlist.domain.wishlistRecommendationDayIndex
import com.sysatra.feature.wishlist.domain.buildWishlistRecommendationShelf
import com.sysatra.feature.wishlist.domain.wishlistWithLocalCover
import com.sysatra.feature.wishlist.domain.wishlistLocalCoverUri

internal suspend fun WishlistHomeViewModel.buildAssembledShelf(
  preparedStills: List<WishlistGpsStill>?,
  mine: List<WishlistSummaryDto>,
  followed: List<WishlistSummaryDto>,
  pool: List<WishlistSummaryDto>,
  requestedRecall: Int,
  bypassCaches: Boolean,
  previousIds: List<String>,
): AssembledShelf {
  // Only null triggers a load; an empty prepared list is kept as given.
  val stills = preparedStills ?: footprint.stills()
  // From here on the name means the cells, while the line above still read the view model's
  // footprint property.
  val footprint = wishlistFootprintCells(stills)
  val closed = wishlistClosedAround(footprint)
  val excludedIds = recommendationExcludedIds(mine, followed, blocked)
  val shortlist = wishlistRecallShortlist(closed, pool, excludedIds, requestedRecall)
  // When there is nothing to score, no places are loaded, and every later lookup falls back to an
  // empty list.
  val placesById = if (shortlist.isEmpty() && mine.isEmpty()) {
    emptyMap()
  } else {
    loadScorePlaces(
      (shortlist.map { it.id } + mine.map { it.id }).distinct(),
      bypassCaches,
    )
  }
  val localSignals = photoLinks.signals(stills)
  // Counts cover own lists as well as the shortlist; a repeated id keeps the later entry's counts.
  val hitsById = (mine + shortlist).associate { summary ->
    summary.id to wishlistHitCounts(
      placesById[summary.id].orEmpty(),
      summary.category,
      stills,
      localSignals,
    )
  }
  val ranked = wishlistRankRecommendationHits(shortlist, hitsById)
  val shelf = buildWishlistRecommendationShelf(
    ranked,
    pool,
    excludedIds,
    wishlistRecommendationDayIndex(),
    requestedRecall,
    shortlist.size,
    closed.isNotEmpty(),
    previousIds,
    ranked.map(WishlistSummaryDto::id).toSet(),
  )
  // Replace shelf entries with copies carrying a local cover, keyed by id.
  val visible = (shelf.visible + shelf.deferred).map { summary ->
    val hits = placesById[summary.id].orEmpty()
    wishlistWithLocalCover(
      summary,
      wishlistLocalCoverUri(hits, summary.category, stills, localSignals),
    )
  }.associateBy { it.id }
  // Looking up by id keeps the shelf's own order and its visible/deferred split, and an id missing
  // from the map keeps its original entry.
  return AssembledShelf(
    shelf.copy(
      visible = shelf.visible.map { visible[it.id] ?: it },
      deferred = shelf.deferred.map { visible[it.id] ?: it },
    ),
    hitsById,
  )
}
