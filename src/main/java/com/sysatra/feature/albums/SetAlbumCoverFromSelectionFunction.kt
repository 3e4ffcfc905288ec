package com.sysatra.feature.albums

import kotlin.Unit

/**
 * The name and "()V" signature must both match setAlbumCoverFromSelection on the view model.
 */
internal class SetAlbumCoverFromSelectionFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "setAlbumCoverFromSelection", "setAlbumCoverFromSelection()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).setAlbumCoverFromSelection() }
}
