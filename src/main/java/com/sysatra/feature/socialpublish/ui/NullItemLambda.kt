/*
 * Ignores its input and always returns null, acting as a constant function for any item.
 */
package com.sysatra.feature.socialpublish.ui

// ── Extracted Lambdas ────────────────────────────────────────────────────────

internal object NullItemLambda : kotlin.Function1<kotlin.Any?, kotlin.Nothing?> {
    override fun invoke(input: kotlin.Any?): kotlin.Nothing? = null
}
