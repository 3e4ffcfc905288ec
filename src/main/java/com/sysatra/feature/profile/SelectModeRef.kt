/*
 * Wraps selectMode on one AccountDeletionViewModel as a one-argument function reference, so an
 * AccountDeletionMode passed to invoke is forwarded to that view model.
 */
package com.sysatra.feature.profile

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectModeRef(
    obj: AccountDeletionViewModel,
) : FunctionReferenceImpl(1, obj, AccountDeletionViewModel::class.java, "selectMode", "selectMode(Lcom/sysatra/feature/profile/AccountDeletionMode;)V", 0),
    Function1<AccountDeletionMode, Any?> {
    override fun invoke(mode: AccountDeletionMode) {
        (receiver as AccountDeletionViewModel).selectMode(mode)
    }
}
