/*
 * Wraps a MemoirReaderViewModel as a no-argument callable that calls its presentDelete method when
 * invoked.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PresentDeleteReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    MemoirReaderViewModel::class.java,
    "presentDelete",
    "presentDelete()V",
    0,
), Function0<Any?> {
    /**
     * The receiver must be a MemoirReaderViewModel, otherwise the cast throws.
     */
    override fun invoke(): Any? = run {
        (receiver as MemoirReaderViewModel).presentDelete()
    }
}
