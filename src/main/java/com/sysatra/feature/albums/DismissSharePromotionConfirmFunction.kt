package com.sysatra.feature.albums

import kotlin.Unit

/**
 * Each instance holds one view model, so dismissing affects only that screen's state.
 */
internal class DismissSharePromotionConfirmFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, AlbumDetailViewModel::class.java, "dismissSharePromotionConfirm", "dismissSharePromotionConfirm()V", 0), kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() { (receiver as AlbumDetailViewModel).dismissSharePromotionConfirm() }
}
