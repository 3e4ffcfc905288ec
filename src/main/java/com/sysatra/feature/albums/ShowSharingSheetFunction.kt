package com.sysatra.feature.albums

import kotlin.Unit

/**
 * The cast cannot fail, because the receiver is always given as AlbumDetailViewModel.
 */
internal class ShowSharingSheetFunction(private val receiver: AlbumDetailViewModel) : () -> Unit {
  override fun invoke() { (receiver as AlbumDetailViewModel).showSharingSheet() }
}
