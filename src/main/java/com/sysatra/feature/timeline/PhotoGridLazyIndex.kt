/*
 * Maps a photo id to its flat index in a sectioned lazy grid: sections ("A": ids 1, 2) and ("": id
 * 3) place id 3 at index 3.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.common.PhotoGridSection

object PhotoGridLazyIndex {
  /**
   * 按分组标题（非空时占一项）与照片项扁平计数，返回指定照片在列表中的 index。
   */
  fun ofPhoto(sections: List<PhotoGridSection>, photoId: Long): Int? {
    var index = 0
    for (section in sections) {
      if (section.title.isNotEmpty()) {
        index += 1
      }
      for (item in section.items) {
        // With duplicate ids, the first occurrence wins.
        if (item.id == photoId) return index
        index += 1
      }
    }
    return null
  }
}
