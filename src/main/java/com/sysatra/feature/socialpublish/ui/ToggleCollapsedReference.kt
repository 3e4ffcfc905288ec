/*
 * Wraps a PublishMaterialLibraryViewModel as a no-argument function value; invoking it calls that
 * view model's toggleCollapsed.
 */
package com.sysatra.feature.socialpublish.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleCollapsedReference(receiver: Any) :
  FunctionReferenceImpl(
    0,
    receiver,
    PublishMaterialLibraryViewModel::class.java,
    "toggleCollapsed",
    "toggleCollapsed()V",
    0,
  ),
  () -> Any? {
  override fun invoke(): Any? = run {
    // Any receiver other than the view model makes this cast throw ClassCastException.
    return (receiver as PublishMaterialLibraryViewModel).toggleCollapsed()
  }
}
