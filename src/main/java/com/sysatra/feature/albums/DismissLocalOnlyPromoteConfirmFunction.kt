package com.sysatra.feature.albums

import kotlin.Unit

/**
 * The reference name must be edited together with dismissLocalOnlyPromoteConfirm in the view
 * model.
 */
internal class DismissLocalOnlyPromoteConfirmFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "dismissLocalOnlyPromoteConfirm", "dismissLocalOnlyPromoteConfirm()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).dismissLocalOnlyPromoteConfirm() }
}
