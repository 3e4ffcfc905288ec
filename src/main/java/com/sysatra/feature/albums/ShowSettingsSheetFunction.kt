package com.sysatra.feature.albums

import kotlin.Unit

/**
 * Calls go to the view model passed in, not to a new one.
 */
internal class ShowSettingsSheetFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "showSettingsSheet", "showSettingsSheet()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).showSettingsSheet() }
}
