/*
 * Binds a MemoirHubViewModel to its confirmRegenerate, so the pair can be passed around as a
 * zero-argument function.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ConfirmRegenerateReference(receiver: Any) : FunctionReferenceImpl(0, receiver, MemoirHubViewModel::class.java, "confirmRegenerate", "confirmRegenerate()V", 0), kotlin.jvm.functions.Function0<Any?> {
    /**
     * The cast throws ClassCastException if the receiver is not a MemoirHubViewModel; the call
     * yields Unit.
     */
    override fun invoke(): Any? = (this.receiver as MemoirHubViewModel).confirmRegenerate()
}
