/*
 * Adapts restoreAutomaticAlbumCover on the view model into a () -> Unit function object that
 * forwards each call.
 */
package com.sysatra.feature.albums

import kotlin.Unit

internal class RestoreAutomaticAlbumCoverFunction(private val receiver: AlbumDetailViewModel) : () -> Unit {
  override fun invoke() { receiver.restoreAutomaticAlbumCover() }
}
