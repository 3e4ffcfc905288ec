package com.sysatra.feature.albums

import kotlin.Unit

/**
 * The first constructor argument, 0, is the arity and matches Function0.
 */
internal class ShowImportSheetFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "showImportSheet", "showImportSheet()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).showImportSheet() }
}
