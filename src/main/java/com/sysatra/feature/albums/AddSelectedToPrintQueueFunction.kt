package com.sysatra.feature.albums

import kotlin.Unit

/**
 * Arity 0 and the signature string must match addSelectedToPrintQueue exactly.
 */
internal class AddSelectedToPrintQueueFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "addSelectedToPrintQueue", "addSelectedToPrintQueue()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).addSelectedToPrintQueue() }
}
