package com.sysatra.feature.albums

import kotlin.Unit

/**
 * Both the name and the descriptor strings must track showEventAutoCollectSettingsSheet if it is
 * renamed.
 */
internal class ShowEventAutoCollectSettingsSheetFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "showEventAutoCollectSettingsSheet", "showEventAutoCollectSettingsSheet()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).showEventAutoCollectSettingsSheet() }
}
