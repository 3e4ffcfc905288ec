/*
 * Builds the publish history feed by turning stored short-post caption sessions and longform
 * article drafts into one row type, then sorting them newest first by a date that depends on the
 * segment. Short-post rows read batches, decoded packs and preview text from the history store.
 * Longform rows take paid status, credits and genre from lookups the caller supplies, keyed by the
 * item token. monthSections then groups the rows by month key and keeps their order within each
 * group. isSessionPaid and sessionCreditsPaid both depend on the batch count computed for the row,
 * so callers should pass them that same value.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.core.database.CaptionPublishSessionEntity
import com.sysatra.feature.socialpublish.memoir.domain.MemoirDraftGenreResolver
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.PersistedCaptionV2Pack
import kotlinx.serialization.json.Json

object PublishHistoryFeedAssembly {
  suspend fun rows(
    segment: PublishTabSegment,
    shortPostSessions: List<CaptionPublishSessionEntity>,
    longformItems: List<ArticleDraftListItem>,
    currentDraftId: String?,
    historyStore: CaptionGenerationHistoryStore,
    isLongformCharged: (String) -> Boolean = { false },
    longformCreditsPaid: (String) -> Int = { 0 },
    memoirDraftTokens: Set<String> = emptySet(),
  ): List<PublishHistoryRowSnapshot> {
    val shortRows = shortPostSessions.map { session ->
      shortPostRow(session, segment, currentDraftId, historyStore)
    }
    val longformRows = longformItems.map { item ->
      longformRow(
        item,
        segment,
        isLongformCharged(item.token),
        longformCreditsPaid(item.token),
        MemoirDraftGenreResolver.genre(item.token, memoirDraftTokens),
      )
    }
    // sortedByDescending is stable, so when dates are equal short posts stay ahead of longform
    // rows.
    return (shortRows + longformRows).sortedByDescending { it.sortDateMillis }
  }

  /**
   * groupBy keeps the order in which it first meets each key, so sections follow the incoming row
   * order, and each title is taken from its first row's date.
   */
  fun monthSections(rows: List<PublishHistoryRowSnapshot>): List<PublishHistoryMonthSection> =
    rows.groupBy { PublishHistoryMonthGrouping.monthKey(it.sortDateMillis) }
      .mapNotNull { (monthKey, groupedRows) ->
        val sample = groupedRows.firstOrNull() ?: return@mapNotNull null
        PublishHistoryMonthSection(
          id = monthKey,
          title = PublishHistoryMonthGrouping.sectionTitle(sample.sortDateMillis),
          rows = groupedRows,
        )
      }

  private suspend fun shortPostRow(
    session: CaptionPublishSessionEntity,
    segment: PublishTabSegment,
    currentDraftId: String?,
    historyStore: CaptionGenerationHistoryStore,
  ): PublishHistoryRowSnapshot {
    val orderedRefs = historyStore.parseOrderedRefs(session.orderedRefsRaw)
    val platform = session.platformRaw?.let { raw ->
      SocialPlatform.entries.firstOrNull { it.wireValue == raw }
    }
    val previewChannel = DraftPreviewChannel.fromRaw(session.previewChannelRaw)
    val deliveredAt = session.deliveredAtMillis
    val sortDate =
      when (segment) {
        // Published sessions sort by delivery time and fall back to creation time if they were
        // never delivered; drafts always sort by creation time.
        PublishTabSegment.PUBLISHED -> deliveredAt ?: session.createdAtMillis
        PublishTabSegment.DRAFTS -> session.createdAtMillis
      }
    val displayDate = deliveredAt ?: session.createdAtMillis
    val batches = historyStore.loadBatches(session.id)
    val batchCount =
      if (batches.isNotEmpty()) batches.size else session.generationBatchCount
    // Batches that fail to decode are dropped, so packs can be shorter than batchCount.
    val packs = batches.mapNotNull { batch -> historyStore.decodePack(batch) }
    val previewText =
      CaptionPublishHistoryPreview.text(
        session = session,
        historyStore = historyStore,
      )
    // Only the draft whose id matches currentDraftId is flagged; published rows never are.
    val isCurrent = segment == PublishTabSegment.DRAFTS && currentDraftId == session.id
    val isPaid = isSessionPaid(session, batchCount)
    val creditsPaid = sessionCreditsPaid(session, batchCount, packs)

    return PublishHistoryRowSnapshot(
      id = session.id,
      kind = PublishHistoryRowSnapshot.Kind.SHORT_POST,
      platform = platform,
      previewChannel = previewChannel,
      photoCount = orderedRefs.size,
      generationBatchCount = batchCount,
      titlePreview = previewText,
      subtitle = "",
      sortDateMillis = sortDate,
      headerDateMillis = displayDate,
      isCurrent = isCurrent,
      isPaid = isPaid,
      creditsPaid = creditsPaid,
      shortPostSessionId = session.id,
      longformItem = null,
    )
  }

  private fun longformRow(
    item: ArticleDraftListItem,
    segment: PublishTabSegment,
    isPaid: Boolean,
    creditsPaid: Int,
    genre: ArticleDraftGenre,
  ): PublishHistoryRowSnapshot {
    val title = item.title.trim()
    val publishedAt = PublishHistoryLongformFormatting.parsedMillis(item.publishedAtISO)
    // A missing or unparsable update time becomes 0L, which places the row at the epoch and so
    // last in the descending sort.
    val updatedAt = PublishHistoryLongformFormatting.parsedMillis(item.updatedAtISO) ?: 0L
    val (sortDate, displayDate) =
      when (segment) {
        // Published items without a publish time use their update time for both the sort date and
        // the header date.
        PublishTabSegment.PUBLISHED ->
          Pair(publishedAt ?: updatedAt, publishedAt ?: updatedAt)
        PublishTabSegment.DRAFTS ->
          Pair(updatedAt, updatedAt)
      }
    return PublishHistoryRowSnapshot(
      id = item.token,
      kind = PublishHistoryRowSnapshot.Kind.LONGFORM,
      platform = null,
      previewChannel = null,
      photoCount = item.imageCount,
      titlePreview = title,
      subtitle = "",
      sortDateMillis = sortDate,
      headerDateMillis = displayDate,
      isCurrent = false,
      isPaid = isPaid,
      creditsPaid = creditsPaid,
      shortPostSessionId = null,
      longformItem = item,
      genre = genre,
    )
  }

  fun isSessionPaid(
    session: CaptionPublishSessionEntity,
    batchCount: Int,
  ): Boolean {
    // A session counts as paid if it has any generation batch, otherwise if it has a longform
    // preview with non-blank grouping JSON, and finally if it has a positive recorded credit
    // amount.
    if (batchCount > 0) return true
    val preview = DraftPreviewChannel.fromRaw(session.previewChannelRaw)
    if (preview?.isLongform == true &&
      !session.advancedGroupingJson.isNullOrBlank()
    ) {
      return true
    }
    return session.creditsPaid > 0
  }

  fun sessionCreditsPaid(
    session: CaptionPublishSessionEntity,
    batchCount: Int,
    packs: List<PersistedCaptionV2Pack> = emptyList(),
  ): Int {
    // A recorded credit amount takes precedence over any derived cost.
    if (session.creditsPaid > 0) return session.creditsPaid
    if (batchCount > 0) {
      val fromPacks = packs.map { pack ->
        if (pack.captionEnhancement) 4 else 1
      }.sum()
      return if (fromPacks > 0) fromPacks else batchCount
    }
    val preview = DraftPreviewChannel.fromRaw(session.previewChannelRaw)
    if (preview?.isLongform == true) {
      // Longform sessions with no batches are charged the extraction cost stored in their grouping
      // JSON.
      return groupingExtractionCreditCost(session.advancedGroupingJson)
    }
    return 0
  }

  /**
   * ignoreUnknownKeys lets grouping JSON that has extra fields still decode.
   */
  private val groupingJson = Json { ignoreUnknownKeys = true }

  private fun groupingExtractionCreditCost(raw: String?): Int {
    if (raw.isNullOrBlank()) return 0
    // Any decoding failure gives a cost of 0 instead of propagating.
    return try {
      groupingJson.decodeFromString(ArticlePhotoGrouping.serializer(), raw).extractionCreditCost
    } catch (_: Throwable) {
      0
    }
  }
}
