/*
 * Wraps a RechargeViewModel as a no-argument function value; invoking it casts the receiver and
 * calls purchaseSelected.
 */
package com.sysatra.feature.billing

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PurchaseSelectedReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RechargeViewModel::class.java, "purchaseSelected", "purchaseSelected()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as RechargeViewModel).purchaseSelected()
    }
}
