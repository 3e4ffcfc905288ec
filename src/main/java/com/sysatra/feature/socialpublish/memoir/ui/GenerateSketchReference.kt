/*
 * Turns a MemoirHubViewModel's generateSketch into a no-argument function value tied to that
 * instance.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class GenerateSketchReference(receiver: Any) : FunctionReferenceImpl(0, receiver, MemoirHubViewModel::class.java, "generateSketch", "generateSketch()V", 0), kotlin.jvm.functions.Function0<Any?> {
    /**
     * The receiver is fixed at construction, so every call acts on that same view model.
     */
    override fun invoke(): Any? = (this.receiver as MemoirHubViewModel).generateSketch()
}
