/*
 * Wraps the view model's flushIdentity call as a no-argument function.
 */
package com.sysatra.feature.socialpublish.ui

private class FlushIdentityAction(private val receiver: PublishContextEditorViewModel) : () -> Unit {
  override fun invoke(): Unit = receiver.flushIdentity()
}
