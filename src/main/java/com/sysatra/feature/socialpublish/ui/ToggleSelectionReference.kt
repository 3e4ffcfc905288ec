/*
 * Wraps a PublishMaterialLibraryViewModel as a one-argument function value; invoking it with a
 * String forwards that string to toggleSelection.
 */
package com.sysatra.feature.socialpublish.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleSelectionReference(receiver: Any) :
  FunctionReferenceImpl(
    1,
    receiver,
    PublishMaterialLibraryViewModel::class.java,
    "toggleSelection",
    "toggleSelection(Ljava/lang/String;)V",
    0,
  ),
  (String) -> Any? {
  override fun invoke(ref: String): Any? = run {
    return (receiver as PublishMaterialLibraryViewModel).toggleSelection(ref)
  }
}
