/*
 * Turns a DigitizationFlowViewModel into a one-argument function that passes each
 * ScanAlbumPageBatch on to updateAlbumBatch.
 */
package com.sysatra.feature.digitization

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateAlbumBatchReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        DigitizationFlowViewModel::class.java,
        "updateAlbumBatch",
        "updateAlbumBatch(Lcom/sysatra/feature/digitization/ScanAlbumPageBatch;)V",
        0,
    ),
    Function1<ScanAlbumPageBatch, Any?> {
    /**
     * The body returns Unit, which satisfies the Any? result type that Function1 declares.
     */
    override fun invoke(batch: ScanAlbumPageBatch) {
        (receiver as DigitizationFlowViewModel).updateAlbumBatch(batch)
    }
}
