/*
 * A one-argument function that ignores its item and always returns null.
 */
package com.sysatra.feature.socialpublish.ui

import kotlin.jvm.internal.Lambda

object DefaultItemKey : Lambda<Void?>(1), (Any?) -> Void? {
  override fun invoke(item: Any?): Void? = null
}
