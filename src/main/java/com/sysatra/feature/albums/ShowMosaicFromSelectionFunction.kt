package com.sysatra.feature.albums

import kotlin.Unit

/**
 * The receiver is fixed at construction; invoke forwards to that instance only.
 */
internal class ShowMosaicFromSelectionFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "showMosaicFromSelection", "showMosaicFromSelection()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).showMosaicFromSelection() }
}
