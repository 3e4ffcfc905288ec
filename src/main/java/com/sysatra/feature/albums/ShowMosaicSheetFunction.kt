package com.sysatra.feature.albums

import kotlin.Unit

/**
 * Arity 0 matches Function0; each call reuses the view model bound here.
 */
internal class ShowMosaicSheetFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "showMosaicSheet", "showMosaicSheet()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).showMosaicSheet() }
}
