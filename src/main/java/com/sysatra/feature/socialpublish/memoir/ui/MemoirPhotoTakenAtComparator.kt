/*
 * Orders photo items by capture time, earliest first.
 */
package com.sysatra.feature.socialpublish.memoir.ui

/** 集合/封面照片按拍摄时间升序排序。 */
internal class MemoirPhotoTakenAtComparator : Comparator<MemoirGenerationPhotoItem> {
  /**
   * Equal times give 0, so their order is left to the sort that uses this.
   */
  override fun compare(a: MemoirGenerationPhotoItem, b: MemoirGenerationPhotoItem): Int =
    compareValues(a.takenAtMillis, b.takenAtMillis)
}
