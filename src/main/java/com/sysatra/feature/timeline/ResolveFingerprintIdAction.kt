/*
 * Suspending wrapper that returns resolveFingerprintId's nullable String for an id unchanged.
 */
package com.sysatra.feature.timeline

class ResolveFingerprintIdAction(
    private val viewModel: TimelineViewModel,
) {
    suspend operator fun invoke(id: Long): String? = viewModel.resolveFingerprintId(id)
}
