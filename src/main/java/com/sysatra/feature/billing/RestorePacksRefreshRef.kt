/*
 * Wraps a view model as a no-argument function that calls its refresh when invoked.
 */
package com.sysatra.feature.billing

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RestorePacksRefreshRef(receiver: Any) : FunctionReferenceImpl(0, receiver, RestorePacksViewModel::class.java, "refresh", "refresh()V", 0), kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (receiver as RestorePacksViewModel).refresh()
    }
}
