/*
 * Adapts dismissLocalOnlyPromoteConfirm on the view model into a () -> Unit function object that
 * holds only that receiver.
 */
package com.sysatra.feature.albums

import kotlin.Unit

internal class DismissLocalOnlyPromoteConfirmFunction(private val receiver: AlbumDetailViewModel) : () -> Unit {
  override fun invoke() { receiver.dismissLocalOnlyPromoteConfirm() }
}
