/*
 * Wraps the view model's restoreTemplateDefaults call as a no-argument function.
 */
package com.sysatra.feature.socialpublish.ui

private class RestoreTemplateDefaultsAction(private val receiver: PublishContextEditorViewModel) :
    () -> Unit {
  override fun invoke(): Unit = receiver.restoreTemplateDefaults()
}
