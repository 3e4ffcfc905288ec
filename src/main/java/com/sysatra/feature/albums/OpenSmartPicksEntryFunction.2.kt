package com.sysatra.feature.albums

import kotlin.Unit

/**
 * The reference name must stay in step with openSmartPicksEntry if it is renamed.
 */
internal class OpenSmartPicksEntryFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "openSmartPicksEntry", "openSmartPicksEntry()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).openSmartPicksEntry() }
}
