package com.sysatra.feature.timeline

import kotlin.math.abs

/**
 * Invariants for library chip counts ("All" and the coverage badges).
 *
 * [isAuthoritative] answers whether a persisted value can be trusted: its snapshot count must
 * agree with the expected snapshot count within the drift band, and "All" must agree with the
 * sum of the coverage buckets.
 *
 * The lower bound for an authoritative count is the larger of 95% of the expected count and the
 * expected count minus 512 rows; the upper bound is the expected count plus 512 rows.
 */
object TimelineChipCountsPolicy {
  /** Fraction of the expected snapshot count that a persisted snapshot count must reach. */
  const val AUTHORITATIVE_COUNT_RATIO_FLOOR = 0.95

  /**
   * Slack in rows tolerated between a persisted snapshot count and the expected one, and between
   * "All" and the sum of the coverage buckets.
   */
  const val AUTHORITATIVE_COUNT_ABSOLUTE_DRIFT = 512

  /** Whether counts may fall back to scanning the loaded window. Disabled. */
  const val ALLOWS_WINDOW_SCAN_FALLBACK: Boolean = false

  /** Persisted meta with an older schema than this is not authoritative. */
  const val MEMBERSHIP_CHIP_SCHEMA: Int = 1

  /**
   * Whether a persisted [TimelineChipCountsMeta] may be shown: its schema is current, its
   * snapshot count is within the drift band of [expectedSnapshotCount], and its coverage buckets
   * reconcile with "All".
   */
  fun isAuthoritative(
    meta: TimelineChipCountsMeta,
    expectedSnapshotCount: Int
  ): Boolean =
    meta.membershipChipSchema >= MEMBERSHIP_CHIP_SCHEMA &&
      isAuthoritative(meta.snapshotCount, expectedSnapshotCount) &&
      isCoverageConsistent(meta.toCounts())

  fun isAuthoritative(snapshotCount: Int, expectedSnapshotCount: Int): Boolean {
    // With no usable expected count, any positive persisted count is accepted.
    if (expectedSnapshotCount <= 0) return snapshotCount > 0 // bootstrap/legacy meta
    // Upper bound: more than 512 rows above the expected count is rejected.
    if (snapshotCount > expectedSnapshotCount + AUTHORITATIVE_COUNT_ABSOLUTE_DRIFT) return false
    // Lower bound: the ratio floor wins for small libraries and the 512-row drift wins for large
    // ones. For example, expected 1000 gives max(950, 488) = 950, and expected 20000 gives
    // max(19000, 19488) = 19488.
    val allowance = maxOf(
      (expectedSnapshotCount * AUTHORITATIVE_COUNT_RATIO_FLOOR).toInt(),
      expectedSnapshotCount - AUTHORITATIVE_COUNT_ABSOLUTE_DRIFT
    )
    return snapshotCount >= allowance
  }

  /** Sum of the coverage buckets that "All" reconciles with (image buckets plus video). */
  fun coverageBucketTotal(counts: TimelineLibraryChipCounts): Int =
    counts.photos + counts.video + counts.screenshots + counts.documentsAndIDs + counts.lowQuality +
      counts.thumbnails

  /** "All" reconciles with the sum of its coverage buckets within the absolute drift. */
  fun isCoverageConsistent(counts: TimelineLibraryChipCounts): Boolean {
    // A non-positive "All" is never rejected here, so unknown counts pass.
    if (counts.all <= 0) return true // "counts unknown", not "counts say zero"
    return abs(coverageBucketTotal(counts) - counts.all) <= AUTHORITATIVE_COUNT_ABSOLUTE_DRIFT
  }

  /** Maps a [MediaStoreLibraryCount] to chip counts carrying only "All" and "Video". */
  fun fromMediaStoreCount(count: MediaStoreLibraryCount): TimelineLibraryChipCounts {
    // A non-positive total maps to the no-argument counts instead of an explicit zero.
    if (count.total <= 0) return TimelineLibraryChipCounts() // "counts unknown"
    return TimelineLibraryChipCounts(all = count.total, video = count.videoCount)
  }

  /**
   * True when a loaded window covers the whole library: an empty library needs an empty window,
   * otherwise the window must hold at least [expectedSnapshotCount] rows.
   */
  fun windowIsCompleteLibrary(
    windowSize: Int,
    expectedSnapshotCount: Int
  ): Boolean =
    if (expectedSnapshotCount <= 0) {
      // When the expected count is unknown or zero, only an empty window counts as complete.
      windowSize == 0
    } else {
      windowSize >= expectedSnapshotCount
    }

  /**
   * Whether a freshly derived meta may overwrite the persisted value. An empty candidate never
   * does; otherwise it must match [expectedVisibleRows] when that is known.
   */
  fun allowsReplacingDiskMeta(
    candidateSnapshotCount: Int,
    expectedVisibleRows: Int
  ): Boolean {
    // An empty candidate never overwrites persisted meta, even when no row count is known.
    if (candidateSnapshotCount <= 0) return false
    if (expectedVisibleRows <= 0) return true
    // When the visible row count is known, the match must be exact, with no drift band.
    return candidateSnapshotCount == expectedVisibleRows
  }
}
