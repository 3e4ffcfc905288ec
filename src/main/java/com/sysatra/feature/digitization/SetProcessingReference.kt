/*
 * Adapts a DigitizationFlowViewModel into a Boolean-taking function that calls setProcessing, so
 * the method can be passed wherever a callback is expected.
 */
package com.sysatra.feature.digitization

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetProcessingReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        DigitizationFlowViewModel::class.java,
        "setProcessing",
        "setProcessing(Z)V",
        0,
    ),
    Function1<Boolean, Any?> {
    override fun invoke(processing: Boolean) {
        (receiver as DigitizationFlowViewModel).setProcessing(processing)
    }
}
