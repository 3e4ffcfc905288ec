package com.sysatra.feature.albums

import kotlin.Unit

/**
 * The bound receiver is captured at construction, so invoke always targets that instance.
 */
internal class EnterSelectionModeFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "enterSelectionMode", "enterSelectionMode()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).enterSelectionMode() }
}
