package com.sysatra.feature.albums

import kotlin.Unit

/**
 * The name and JVM signature strings must match restoreAutomaticAlbumCover exactly, including its
 * Unit return.
 */
internal class RestoreAutomaticAlbumCoverFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "restoreAutomaticAlbumCover", "restoreAutomaticAlbumCover()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).restoreAutomaticAlbumCover() }
}
