/*
 * A no-argument action that calls returnToDescribe with the four smart-album creation states it
 * holds, passing the same state objects on every call.
 */
package com.sysatra.feature.albums

import androidx.compose.runtime.MutableState

private class ReturnToDescribeAction11(
    private val step: MutableState<CreateSmartAlbumStep>,
    private val estimatedMatchCount: MutableState<Int?>,
    private val previewUris: MutableState<List<String>>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        returnToDescribe(step, estimatedMatchCount, previewUris, errorMessage)
    }
}
