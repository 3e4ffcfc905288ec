/*
 * Adapts showSettingsSheet on the view model into a () -> Unit function object.
 */
package com.sysatra.feature.albums

import kotlin.Unit

internal class ShowSettingsSheetFunction(private val receiver: AlbumDetailViewModel) : () -> Unit {
  override fun invoke() { receiver.showSettingsSheet() }
}
