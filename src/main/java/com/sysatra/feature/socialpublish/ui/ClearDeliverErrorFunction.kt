/*
 * Wraps a view model so calling it clears its deliver error.
 */
package com.sysatra.feature.socialpublish.ui

private class ClearDeliverErrorFunction(
    private val receiver: SocialDraftEntryViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.clearDeliverError()
    }
}
