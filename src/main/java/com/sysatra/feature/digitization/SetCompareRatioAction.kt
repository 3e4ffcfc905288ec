/*
 * Passes a float ratio straight to setCompareRatio, unchanged, as a one-argument function.
 */
package com.sysatra.feature.digitization

private class SetCompareRatioAction(private val viewModel: RestoreWorkbenchViewModel) :
    (Float) -> Unit {
    override fun invoke(ratio: Float) {
        viewModel.setCompareRatio(ratio)
    }
}
