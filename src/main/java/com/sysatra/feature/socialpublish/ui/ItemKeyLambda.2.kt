package com.sysatra.feature.socialpublish.ui

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the key of the item at that index. The index must be within items.
 */
class ItemKeyLambda(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : Lambda<Any>(1), (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
