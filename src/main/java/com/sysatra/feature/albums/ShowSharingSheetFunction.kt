package com.sysatra.feature.albums

import kotlin.Unit

/**
 * The cast cannot fail, because the receiver is always given as AlbumDetailViewModel.
 */
internal class ShowSharingSheetFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "showSharingSheet", "showSharingSheet()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).showSharingSheet() }
}
