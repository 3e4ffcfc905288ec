/*
 * Takes each IntentSender emitted by a flow and launches it as an IntentSenderRequest through the
 * given launcher, so the system prompt it carries is shown to the user. The outcome comes back
 * through the launcher's own result callback, not through this collector.
 */
package com.sysatra.feature.timeline.place

import android.content.IntentSender
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import kotlinx.coroutines.flow.FlowCollector

internal class WriteConsentCollector(
    private val writeConsentLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) : FlowCollector<IntentSender> {
    override suspend fun emit(value: IntentSender) {
        writeConsentLauncher.launch(IntentSenderRequest.Builder(value).build())
    }
}
