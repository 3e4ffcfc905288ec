/*
 * Same pattern as the invite-code reference, but bound to setRequireApproval: one Boolean
 * parameter, no return value. The view model is captured as the receiver when it is constructed.
 */
package com.sysatra.feature.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [CustomGroupDetailViewModel.setRequireApproval]. */
internal class CustomGroupSetRequireApproval(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    CustomGroupDetailViewModel::class.java,
    "setRequireApproval",
    "setRequireApproval(Z)V",
    0,
), Function1<Boolean, Any?> {

    /**
     * The cast runs per call, and the function returns Unit to satisfy the Any? result of
     * Function1.
     */
    override fun invoke(enabled: Boolean) {
        (this.receiver as CustomGroupDetailViewModel).setRequireApproval(enabled)
    }
}
