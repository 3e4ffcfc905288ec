/*
 * Wraps a DigitizationFlowViewModel as a one-argument function that forwards a ScanArtifact to
 * selectWorkbenchArtifact, and records the method's name and JVM signature for reflection.
 */
package com.sysatra.feature.digitization

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectWorkbenchArtifactReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        DigitizationFlowViewModel::class.java,
        "selectWorkbenchArtifact",
        "selectWorkbenchArtifact(Lcom/sysatra/feature/digitization/ScanArtifact;)V",
        0,
    ),
    Function1<ScanArtifact, Any?> {
    /**
     * The receiver is cast on each call, so a receiver that is not a DigitizationFlowViewModel
     * throws ClassCastException here.
     */
    override fun invoke(artifact: ScanArtifact) {
        (receiver as DigitizationFlowViewModel).selectWorkbenchArtifact(artifact)
    }
}
