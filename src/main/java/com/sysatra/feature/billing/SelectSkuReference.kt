/*
 * Exposes RechargeViewModel.selectSku as a one-argument function value; invoke forwards the given
 * SKU id string to the receiver.
 */
package com.sysatra.feature.billing

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectSkuReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, RechargeViewModel::class.java, "selectSku", "selectSku(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(sku: String) {
        (receiver as RechargeViewModel).selectSku(sku)
    }
}
