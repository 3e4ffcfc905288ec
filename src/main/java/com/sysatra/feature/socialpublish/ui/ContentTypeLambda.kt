/*
 * Turns a per-item content-type function into an index-based one by first looking up the item in
 * the list.
 */
package com.sysatra.feature.socialpublish.ui

import kotlin.jvm.internal.Lambda

class ContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
