/*
 * Binds a PublishMaterialLibraryViewModel to a no-argument function value that calls its
 * clearDialog when invoked.
 */
package com.sysatra.feature.socialpublish.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearDialogReference(receiver: Any) :
  FunctionReferenceImpl(
    0,
    receiver,
    PublishMaterialLibraryViewModel::class.java,
    "clearDialog",
    "clearDialog()V",
    0,
  ),
  () -> Any? {
  override fun invoke(): Any? = run {
    // The descriptor marks clearDialog as void, so invoke yields Unit.
    return (receiver as PublishMaterialLibraryViewModel).clearDialog()
  }
}
