/*
 * Builds the timeline search screen state from the raw and debounced input, the photo pool and the
 * optional chip, nearby and exact-ID inputs. computeTimelineSearchUiState starts from a discovery
 * state and picks the first matching mode in this order: exact IDs, nearby anchor, nearby failure,
 * blank input, pending debounce, then chip or text search. Each mode that yields records runs them
 * through overlayFilters and then displaySections, so filter tokens only narrow results and
 * sections always match the filtered records. applyClipAugmentOverlay runs later on a finished
 * state and merges CLIP photos only when the overlay's query equals the state's trimmed query.
 */
package com.sysatra.feature.timeline

internal fun computeTimelineSearchUiState(
  /** 输入框原始文字：不等防抖，立即作为 query 返回。 */
  immediateQuery: String,
  debouncedQuery: String,
  pool: List<TimelinePhoto>,
  localities: Map<Long, String>,
  personIndex: TimelinePersonSearchIndex,
  placeTexts: Map<Long, String> = emptyMap(),
  /** 附近照片：非 null 时按锚点坐标搜索附近照片，跳过文字 query 解析。 */
  nearbyAnchor: TimelineSearchNearbyHandoff.Anchor? = null,
  /** 附近照片：true 表示定位失败，返回空白结果。 */
  nearbyLocationFailed: Boolean = false,
  filterTokens: Set<TimelineSearchFilterToken> = emptySet(),
  /** 当前点击的 Chip id；非 null 时使用 searchChip() 而非文本搜索。 */
  activeChipId: String? = null,
  /** 最近搜索历史。 */
  recentQueries: List<String> = emptyList(),
  /** 精确照片 ID 集合；非 null 时只显示这些照片。 */
  exactMediaIds: Set<Long>? = null,
  /** 时间型筛选使用的当前时间。 */
  nowMillis: Long = System.currentTimeMillis(),
  /** 预先准备好的发现状态；为 null 时同步计算。 */
  preparedDiscovery: TimelineSearchUiState? = null,
): TimelineSearchUiState {
  // A prepared discovery state still takes the current recentQueries, so history is never stale;
  // without one, chips, people and places are built synchronously from the pool.
  val discovery =
    preparedDiscovery?.copy(recentQueries = recentQueries)
      ?: discoveryState(pool, localities, personIndex, recentQueries)
  // 精确 ID 集合优先：只显示命中的照片
  if (exactMediaIds != null) {
    // Keeps pool order; IDs in the set that are absent from the pool are simply not shown.
    val matched = pool.filter { exactMediaIds.contains(it.id) }
    val result =
      if (matched.isEmpty()) {
        // An empty match is NO_RESULTS; overlayFilters returns it untouched because it has no
        // records.
        TimelineSearchResult(emptyList(), TimelineSearchEmptyReason.NO_RESULTS)
      } else {
        TimelineSearchResult(matched)
      }.overlayFilters(filterTokens, nowMillis)
    // exactPhotoSet = true makes applyClipAugmentOverlay return this state unchanged.
    return discovery.copy(
      query = immediateQuery,
      result = result,
      sections = result.records.displaySections(localities),
      activeFilterTokens = filterTokens,
      displayedPhotoCount = result.records.size,
      exactPhotoSet = true,
    )
  }
  // 附近照片：按锚点坐标搜索
  if (nearbyAnchor != null) {
    // The nearby search ignores the text query; the input only supplies the label shown.
    val nearbyResult =
      TimelineSearchEngine.searchNearby(nearbyAnchor.latitude, nearbyAnchor.longitude, pool)
        .overlayFilters(filterTokens, nowMillis)
    return discovery.copy(
      query = immediateQuery.ifBlank { "附近照片" },
      result = nearbyResult,
      sections = nearbyResult.records.displaySections(localities),
      nearbyActive = true,
      activeFilterTokens = filterTokens,
      displayedPhotoCount = nearbyResult.records.size,
    )
  }
  // 附近照片：定位失败时返回明确空白态，不回到全库常规搜索。
  if (nearbyLocationFailed) {
    // Sections are not reset here, so they keep whatever the discovery state holds.
    return discovery.copy(
      query = immediateQuery.ifBlank { "附近照片" },
      result = TimelineSearchResult(emptyList(), TimelineSearchEmptyReason.NO_RESULTS),
      nearbyActive = true,
      activeFilterTokens = filterTokens,
      displayedPhotoCount = 0,
    )
  }
  // 输入为空：返回发现状态，但 query 立即反映当前输入框内容。
  if (immediateQuery.trim().isEmpty()) {
    return discovery.copy(query = immediateQuery)
  }
  // The raw input can be non-blank while the debounced value is still blank, e.g. right after the
  // first keystroke.
  val trimmed = debouncedQuery.trim()
  // debounce 进行中（防抖等待期）但无 chip 选中：返回发现状态但立即反映输入框内容。
  if (trimmed.isEmpty() && activeChipId == null) {
    return discovery.copy(query = immediateQuery)
  }
  val rawResult =
    if (activeChipId != null) {
      // The chip takes priority over any typed text.
      TimelineSearchEngine.searchChip(activeChipId, pool, localities, personIndex, placeTexts)
    } else {
      TimelineSearchEngine.search(trimmed, pool, localities, personIndex, placeTexts)
    }
  val result = rawResult.overlayFilters(filterTokens, nowMillis)
  // nearbyActive is set to false explicitly so a nearby flag from a prepared discovery state
  // cannot carry over.
  return discovery.copy(
    query = immediateQuery,
    result = result,
    sections = result.records.displaySections(localities),
    nearbyActive = false,
    activeFilterTokens = filterTokens,
    displayedPhotoCount = result.records.size,
  )
}

/**
 * CLIP 增强叠加层。
 * 只在 [structured] 是当前搜索结果、[overlay.query] 未过期且内容不重复时应用。
 * - 结构化已命中：把新 CLIP 结果追加到末尾（不覆盖结构化优先级）
 * - 结构化无命中：用 CLIP 结果作为空态兜底，仍遵守当前过滤词
 */
internal fun applyClipAugmentOverlay(
  structured: TimelineSearchUiState,
  overlay: ClipAugmentOverlay,
  localities: Map<Long, String>,
  nowMillis: Long = System.currentTimeMillis(),
): TimelineSearchUiState {
  // 附近照片/精确 ID 模式不叠加语义结果：只显示指定锚点或精确命中范围。
  if (structured.nearbyActive || structured.exactPhotoSet) return structured
  // The query must be non-blank and equal to overlay.query after trimming; for example, the state
  // " cat " matches the overlay "cat".
  val trimmedQuery = structured.query.trim()
  if (trimmedQuery.isEmpty()) return structured
  // overlay.query 必须与当前文字查询一致，否则说明是过期的 CLIP 结果
  if (overlay.query != trimmedQuery) return structured
  val currentResult = structured.result ?: return structured
  val currentRecords = currentResult.records
  // 编码器不可用且结构化无命中：展示 CLIP_SEMANTIC_UNAVAILABLE。
  // 对“没有内容匹配但编码器可用”的结构化空态，CLIP 也可做同义词补漏。
  if (overlay.encoderUnavailable && currentRecords.isEmpty()) {
    // Only these reasons become CLIP_SEMANTIC_UNAVAILABLE; any other empty reason keeps the
    // structured state.
    val shouldAugmentWithClip =
      currentResult.emptyReason == TimelineSearchEmptyReason.NONE ||
        currentResult.emptyReason == TimelineSearchEmptyReason.NO_RESULTS ||
        currentResult.emptyReason == TimelineSearchEmptyReason.NATURAL_LANGUAGE_UNAVAILABLE ||
        currentResult.emptyReason == TimelineSearchEmptyReason.CONTENT_NO_MATCH
    if (!shouldAugmentWithClip) return structured
    return structured.copy(
      result = TimelineSearchResult(emptyList(), TimelineSearchEmptyReason.CLIP_SEMANTIC_UNAVAILABLE),
      sections = emptyList(),
      displayedPhotoCount = 0,
    )
  }
  val clipPhotos = overlay.photos
  if (clipPhotos.isEmpty()) return structured
  // Structured records keep their order and CLIP adds only unseen IDs, e.g. current [1,2] plus
  // CLIP [2,3] gives [1,2,3].
  val existingIds = currentRecords.map { it.id }.toSet()
  val newClipPhotos = clipPhotos.filter { it.id !in existingIds }
  if (newClipPhotos.isEmpty()) return structured
  val mergedRecords = if (currentRecords.isEmpty()) newClipPhotos else currentRecords + newClipPhotos
  // Filters run over the whole merged list; the structured records already passed them, so in
  // effect only the new CLIP photos are narrowed.
  val mergedResult = TimelineSearchResult(mergedRecords).overlayFilters(structured.activeFilterTokens, nowMillis)
  return structured.copy(
    result = mergedResult,
    sections = mergedResult.records.displaySections(localities),
    displayedPhotoCount = mergedResult.records.size,
  )
}

internal fun discoveryState(
  pool: List<TimelinePhoto>,
  localities: Map<Long, String>,
  personIndex: TimelinePersonSearchIndex,
  recentQueries: List<String>,
): TimelineSearchUiState {
  return TimelineSearchUiState(
    sceneChips = PhotoContentSceneChipIndex.buildChips(pool),
    people = TimelineSearchDiscoveryCatalog.personItems(personIndex),
    places = TimelineSearchDiscoveryCatalog.placeItems(localities),
    recentQueries = recentQueries,
  )
}

private fun TimelineSearchResult.overlayFilters(
  tokens: Set<TimelineSearchFilterToken>,
  nowMillis: Long,
): TimelineSearchResult {
  // No tokens, or no records, leaves the result and its emptyReason unchanged.
  if (tokens.isEmpty() || records.isEmpty()) return this
  // 附加过滤只能收窄已经排好序的结果。
  val filtered = TimelineSearchFilterOverlay.filter(records, tokens, nowMillis)
  if (filtered.isEmpty()) {
    // If the filters remove every record, the reason becomes NO_RESULTS even if the result was not
    // empty before.
    return copy(records = emptyList(), emptyReason = TimelineSearchEmptyReason.NO_RESULTS)
  }
  // A non-empty filtered list always resets the reason to NONE.
  return copy(records = filtered, emptyReason = TimelineSearchEmptyReason.NONE)
}

/** 搜索结果的分组展示：先折叠场景组，再按 timeline 的分组规则生成分段。 */
private fun List<TimelinePhoto>.displaySections(localities: Map<Long, String>): List<TimelineSection> =
  TimelineSectionFormatter.displaySections(
    TimelinePhotoFilter.collapseSceneGroups(this),
    localities,
  )
