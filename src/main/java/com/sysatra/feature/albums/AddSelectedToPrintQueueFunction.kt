/*
 * Wraps the view model's addSelectedToPrintQueue call as a no-argument function object.
 */
package com.sysatra.feature.albums

import kotlin.Unit

internal class AddSelectedToPrintQueueFunction(private val receiver: AlbumDetailViewModel) : () -> Unit {
  override fun invoke() { receiver.addSelectedToPrintQueue() }
}
