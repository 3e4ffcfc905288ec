/*
 * Packages a MemoirHubViewModel's dismissSketchError as a bound callable with no parameters.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissSketchErrorReference(receiver: Any) : FunctionReferenceImpl(0, receiver, MemoirHubViewModel::class.java, "dismissSketchError", "dismissSketchError()V", 0), kotlin.jvm.functions.Function0<Any?> {
    /**
     * Each invoke casts the stored receiver back to MemoirHubViewModel and returns Unit as Any?.
     */
    override fun invoke(): Any? = (this.receiver as MemoirHubViewModel).dismissSketchError()
}
