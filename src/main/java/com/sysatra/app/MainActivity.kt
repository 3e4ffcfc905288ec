/*
 * Hosts the app's Compose root and sends the launch intent and any later re-delivered intent
 * through the same handling path. Each intent is reported as a push click when needed, any push
 * "payload" extra is routed, and the intent is offered to the album and library-scan
 * pending-navigation stores. onCreate binds a notification-permission request to
 * NotificationPermissionPrompt, and onDestroy unbinds that same lambda instance. Intent handling
 * runs before setContent.
 */
package com.sysatra.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.sysatra.app.navigation.PendingAlbumDeepLinkStore
import com.sysatra.app.navigation.PendingLibraryScanNavigationStore
import com.sysatra.app.push.GetuiPushClickReporter
import com.sysatra.app.push.NotificationPermissionPrompt
import com.sysatra.app.push.PushPayloadParser
import com.sysatra.app.push.RemotePushRouter
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint(FragmentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var pendingAlbumDeepLinkStore: PendingAlbumDeepLinkStore

    @Inject
    lateinit var pendingLibraryScanNavigationStore: PendingLibraryScanNavigationStore

    @Inject
    lateinit var remotePushRouter: RemotePushRouter

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts. The result callback is empty, so a grant or denial is not acted
     * on here.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    /**
     * Kept in a field so that bind and unbind receive the identical instance. Below Android 13
     * (API 33) it does nothing, since POST_NOTIFICATIONS is a runtime permission only from that
     * level.
     */
    private val requestNotifications: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationPermissionPrompt.bind(requestNotifications)
        handleLaunchIntent(intent)
        enableEdgeToEdge()
        setContent {
            SysaTraRoot()
        }
    }

    override fun onDestroy() {
        NotificationPermissionPrompt.unbind(requestNotifications)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent, so later reads of intent see this one instead of
        // the one that first started the activity.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    private fun handleLaunchIntent(intent: Intent) {
        GetuiPushClickReporter.reportIfNeeded(this, intent)
        routeGetuiPayloadIfPresent(intent)
        pendingAlbumDeepLinkStore.offerFromIntent(intent)
        pendingLibraryScanNavigationStore.offerFromIntent(intent)
    }

    private fun routeGetuiPayloadIfPresent(intent: Intent?) {
        // A missing, null or blank payload ends here with nothing logged.
        val payload = intent?.getStringExtra("payload")?.takeIf { it.isNotBlank() } ?: return
        val data = PushPayloadParser.parse(payload)
        // An empty map from the parser is treated as a failed parse.
        if (data.isEmpty()) {
            Log.w(TAG, "getui payload parse failed")
            return
        }
        // A parsed payload without a non-blank event_type is dropped silently.
        if (data["event_type"].isNullOrBlank()) {
            return
        }
        lifecycleScope.launch {
            // Runs in lifecycleScope, so routing is cancelled if the activity is destroyed.
            // runCatching turns a routing exception into a log line instead of a crash.
            runCatching { remotePushRouter.handleDataPayload(data, true) }
                .onFailure { Log.e(TAG, "getui payload route failed: ${it.message}") }
        }
    }

    private companion object {
        const val TAG = "MainActivity"
    }
}
