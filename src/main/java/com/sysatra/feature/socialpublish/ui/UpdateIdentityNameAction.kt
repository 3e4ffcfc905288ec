/*
 * Function value passing each name to the view model's updateIdentityName.
 */
package com.sysatra.feature.socialpublish.ui

private class UpdateIdentityNameAction(private val receiver: PublishContextEditorViewModel) :
    (String) -> Unit {
  override fun invoke(name: String): Unit = receiver.updateIdentityName(name)
}
