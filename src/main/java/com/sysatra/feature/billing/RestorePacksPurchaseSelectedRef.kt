/*
 * Wraps a view model as a no-argument function that calls its purchaseSelected when invoked.
 */
package com.sysatra.feature.billing

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RestorePacksPurchaseSelectedRef(receiver: Any) : FunctionReferenceImpl(0, receiver, RestorePacksViewModel::class.java, "purchaseSelected", "purchaseSelected()V", 0), kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (receiver as RestorePacksViewModel).purchaseSelected()
    }
}
