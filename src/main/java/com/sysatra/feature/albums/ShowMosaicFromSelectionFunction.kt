/*
 * Adapts showMosaicFromSelection on the view model into a () -> Unit function object.
 */
package com.sysatra.feature.albums

import kotlin.Unit

internal class ShowMosaicFromSelectionFunction(private val receiver: AlbumDetailViewModel) : () -> Unit {
  override fun invoke() { receiver.showMosaicFromSelection() }
}
