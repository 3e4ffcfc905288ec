package com.sysatra.feature.albums

import kotlin.Unit

/**
 * The signature string "()V" must change if showAddPhotosSheet ever gains parameters.
 */
internal class ShowAddPhotosSheetFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "showAddPhotosSheet", "showAddPhotosSheet()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).showAddPhotosSheet() }
}
