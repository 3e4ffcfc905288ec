/*
 * Wraps a view model as a one-argument function that forwards a SKU id to selectSku, just like
 * RestorePacksSelectSkuFirstRef.
 */
package com.sysatra.feature.billing

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RestorePacksSelectSkuSecondRef(receiver: Any) : FunctionReferenceImpl(1, receiver, RestorePacksViewModel::class.java, "selectSku", "selectSku(Ljava/lang/String;)V", 0), kotlin.jvm.functions.Function1<kotlin.String, Any?> {
    override fun invoke(skuId: String) {
        (receiver as RestorePacksViewModel).selectSku(skuId)
    }
}
