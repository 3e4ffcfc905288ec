package com.sysatra.feature.albums

import kotlin.Unit

/**
 * The descriptor "()V" requires confirmLocalOnlyPromote to stay parameterless with a Unit return.
 */
internal class ConfirmLocalOnlyPromoteFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "confirmLocalOnlyPromote", "confirmLocalOnlyPromote()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).confirmLocalOnlyPromote() }
}
