/*
 * Binds MembershipViewModel.refresh as a zero-argument function value; invoking it calls refresh
 * on the stored receiver.
 */
package com.sysatra.feature.billing

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, MembershipViewModel::class.java, "refresh", "refresh()V", 0),
    Function0<Any?> {
    override fun invoke() { (receiver as MembershipViewModel).refresh() }
}
