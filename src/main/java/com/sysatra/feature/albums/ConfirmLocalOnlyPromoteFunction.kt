/*
 * Adapts confirmLocalOnlyPromote on the view model into a () -> Unit function object.
 */
package com.sysatra.feature.albums

import kotlin.Unit

internal class ConfirmLocalOnlyPromoteFunction(private val receiver: AlbumDetailViewModel) : () -> Unit {
  override fun invoke() { receiver.confirmLocalOnlyPromote() }
}
