/*
 * Wraps markReauthDone on one AccountDeletionViewModel as a zero-argument function reference;
 * invoke calls that method on the bound receiver.
 */
package com.sysatra.feature.profile

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MarkReauthDoneRef(
    obj: AccountDeletionViewModel,
) : FunctionReferenceImpl(0, obj, AccountDeletionViewModel::class.java, "markReauthDone", "markReauthDone()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as AccountDeletionViewModel).markReauthDone()
    }
}
