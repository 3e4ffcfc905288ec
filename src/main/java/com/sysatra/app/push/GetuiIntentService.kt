/*
 * Handles Getui push SDK callbacks. A new client ID is stored and then synced in the background.
 * Transparent messages and clicked notifications both go through routePayload, and differ only in
 * whether the router may navigate. The remaining callbacks log or do nothing.
 */
package com.sysatra.app.push

import android.content.Context
import android.util.Log
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@AndroidEntryPoint(GTIntentService::class)
class GetuiIntentService : Hilt_GetuiIntentService() {
    @Inject lateinit var pushTokenRegistrar: PushTokenRegistrar
    @Inject lateinit var remotePushRouter: RemotePushRouter

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later callbacks, and IO
     * moves the sync and routing work off the calling thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceiveClientId(context: Context, clientid: String?) {
        // Null or blank IDs end the call before anything is stored or synced.
        if (clientid.isNullOrBlank()) return
        Log.d(TAG, "CID received")
        pushTokenRegistrar.storeDeviceToken(clientid)
        scope.launch { pushTokenRegistrar.syncWithServer() }
    }

    override fun onReceiveMessageData(context: Context, msg: GTTransmitMessage?) {
        // A message without a payload ends handling silently.
        val raw = msg?.payload?.let { runCatching { String(it, Charsets.UTF_8) }.getOrNull() } ?: return
        routePayload(raw, navigate = false)
    }

    override fun onReceiveOnlineState(context: Context, online: Boolean) {
        Log.d(TAG, "online=$online")
    }

    override fun onNotificationMessageClicked(context: Context, msg: GTNotificationMessage?) {
        val raw = msg?.payload?.takeIf { it.isNotBlank() } ?: return
        routePayload(raw, navigate = true)
    }

    override fun onNotificationMessageArrived(context: Context, msg: GTNotificationMessage?) = Unit

    override fun onReceiveCommandResult(context: Context, cmdMessage: GTCmdMessage?) = Unit

    override fun onReceiveServicePid(context: Context, pid: Int) = Unit

    private fun routePayload(raw: String, navigate: Boolean) {
        val data = PushPayloadParser.parse(raw)
        // A payload with no non-blank event_type is logged and dropped rather than routed,
        // including one the parser could not read.
        if (data["event_type"].isNullOrBlank()) {
            Log.w(TAG, "Empty/unparseable push payload")
            return
        }
        scope.launch {
            // Router failures are logged, not rethrown, so they never reach the SDK, and the scope
            // stays usable.
            runCatching { remotePushRouter.handleDataPayload(data, navigate) }
                .onFailure { Log.e(TAG, "Push route failed: ${it.message}") }
        }
    }

    private companion object {
        const val TAG = "GetuiIntentService"
    }
}
