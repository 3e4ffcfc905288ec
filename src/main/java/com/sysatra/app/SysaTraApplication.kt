/*
 * Sets up process-wide services at startup and gives WorkManager a Hilt worker factory so workers
 * can get injected dependencies. onCreate installs a network-exception guard, optional WeChat
 * registration, the scanning library, image and thumbnail caches, billing recovery and the scan
 * reminder hook in a fixed order. It then starts the widget feed and its periodic fallback, and
 * launches two background jobs on an app-wide scope.
 */
package com.sysatra.app

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.sysatra.app.indexing.LibraryScanProgressBridge
import com.sysatra.app.indexing.LibraryScanReminderLifecycle
import com.sysatra.app.wxapi.WeChatApiHolder
import com.sysatra.core.common.Config
import com.sysatra.core.network.UncaughtNetworkExceptionGuard
import com.sysatra.feature.albums.WidgetFeedCoordinator
import com.sysatra.feature.albums.WidgetFeedRefreshScheduler
import com.sysatra.feature.billing.BillingPayForegroundRecovery
import com.sysatra.feature.common.SysaTraCoil
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.ThumbnailDiskCache
import com.sysatra.feature.digitization.ScanOpenCv
import com.sysatra.feature.timeline.PlaceCoveragePublisher
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@HiltAndroidApp(Application::class)
class SysaTraApplication : Hilt_SysaTraApplication(), Configuration.Provider {

    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the other. The scope is
     * never cancelled, so it lives as long as the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    @Inject
    lateinit var billingPayForegroundRecovery: BillingPayForegroundRecovery

    @Inject
    lateinit var libraryScanReminderLifecycle: LibraryScanReminderLifecycle

    @Inject
    lateinit var scanProgressBridge: LibraryScanProgressBridge

    @Inject
    lateinit var placeCoveragePublisher: PlaceCoveragePublisher

    @Inject
    lateinit var widgetFeedCoordinator: WidgetFeedCoordinator

    @Inject
    lateinit var widgetFeedRefreshScheduler: WidgetFeedRefreshScheduler

    @Inject
    lateinit var scanProgressStore: LibraryScanProgressStore

    /**
     * Read by WorkManager when it initializes. workerFactory must already be injected by then.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    override fun onCreate() {
        // Must come first: Hilt performs field injection here, so the injected fields below are
        // usable only after this call.
        super.onCreate()
        UncaughtNetworkExceptionGuard.install()
        // WeChat registration happens only when Config reports it as configured.
        if (Config.wechatConfigured) {
            WeChatApiHolder.register(this)
        }
        ScanOpenCv.ensureLoaded()
        SysaTraCoil.install(this)
        ThumbnailDiskCache.initialize(this)
        billingPayForegroundRecovery.install(this)
        libraryScanReminderLifecycle.install()
        // Fails startup with IllegalStateException naming the dependency if injection left either
        // field unset.
        check(this::scanProgressBridge.isInitialized) { "LibraryScanProgressBridge not injected" }
        check(this::placeCoveragePublisher.isInitialized) { "PlaceCoveragePublisher not injected" }
        widgetFeedCoordinator.start()
        widgetFeedRefreshScheduler.schedulePeriodicFallback()
        // Runs on Main.immediate, so it starts right away while still on the main thread.
        appScope.launch {
            scanProgressStore.hydrateFromPersistence()
        }
        // The coverage refresh runs on Dispatchers.Default, off the main thread.
        appScope.launch(Dispatchers.Default) {
            placeCoveragePublisher.refresh()
        }
    }
}
