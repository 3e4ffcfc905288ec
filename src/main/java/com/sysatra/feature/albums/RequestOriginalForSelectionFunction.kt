package com.sysatra.feature.albums

import kotlin.Unit

/**
 * The receiver passed to the constructor is the one whose selection is used.
 */
internal class RequestOriginalForSelectionFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "requestOriginalForSelection", "requestOriginalForSelection()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).requestOriginalForSelection() }
}
