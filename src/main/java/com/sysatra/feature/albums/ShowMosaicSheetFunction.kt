/*
 * Adapts showMosaicSheet on the view model into a () -> Unit function object.
 */
package com.sysatra.feature.albums

import kotlin.Unit

internal class ShowMosaicSheetFunction(private val receiver: AlbumDetailViewModel) : () -> Unit {
  override fun invoke() { receiver.showMosaicSheet() }
}
