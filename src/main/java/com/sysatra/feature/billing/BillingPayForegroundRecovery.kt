/*
 * Settles a WeChat payment whose launch never reported back to the app. It observes both the
 * process lifecycle and each activity's lifecycle. When the app returns to the foreground, when
 * the main activity resumes, or when a system chooser closes before WeChat appeared, it schedules
 * a delayed check. The check asks the server about the pending order and completes the gateway's
 * waiting launchPay with Success or Cancelled. It shares state with BillingPayCoordinator only
 * through the gateway, the pending store and the launch tracker. install must be called once
 * before any callbacks arrive.
 */
package com.sysatra.feature.billing

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.sysatra.core.network.SysaTraRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

private const val TAG = "BillingPay"
private const val WECHAT_PACKAGE = "com.tencent.mm"
private const val FOREGROUND_RECOVERY_GRACE_MS = 600L
private const val RESOLVER_CANCEL_GRACE_MS = 500L

@Singleton
class BillingPayForegroundRecovery @Inject constructor(
    private val weChatPay: WeChatPayGateway,
    private val pendingStore: PendingPaymentStore,
    private val repository: SysaTraRepository,
    private val launchTracker: BillingPayLaunchTracker,
) : DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * The main immediate dispatcher keeps recoveryJob confined to the main thread, where the
     * lifecycle callbacks also run.
     */
    private val recoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var recoveryJob: Job? = null
    /**
     * Stays empty until install runs, so isHostMainActivity matches nothing before then.
     */
    private var appPackage: String = ""

    fun install(application: Application) {
        appPackage = application.packageName
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Runs on each process foreground transition; with nothing pending it does nothing.
     */
    override fun onStart(owner: LifecycleOwner) {
        if (!weChatPay.hasPendingPay()) return
        scheduleRecovery(reason = "foreground_recover", delayMs = FOREGROUND_RECOVERY_GRACE_MS)
    }

    /**
     * Seeing a WeChat activity means the hand-off happened, so any scheduled recovery is cancelled
     * and later checks are suppressed until the tracker is reset.
     */
    override fun onActivityResumed(activity: Activity) {
        if (activity.packageName == WECHAT_PACKAGE) {
            launchTracker.onWeChatHandoff()
            recoveryJob?.cancel()
            return
        }
        if (!isHostMainActivity(activity)) return
        // Recovery applies only when a launch was sent, WeChat never appeared and a payment is
        // still waiting.
        if (!weChatPay.hasPendingPay() || !launchTracker.launchSent || launchTracker.weChatHandoff) return
        scheduleRecovery(reason = "launch_interrupted", delayMs = RESOLVER_CANCEL_GRACE_MS)
    }

    /**
     * A chooser closing before WeChat appears means the user dismissed it, so the wait is resolved
     * early.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (!isResolverActivity(activity)) return
        if (!weChatPay.hasPendingPay() || !launchTracker.launchSent || launchTracker.weChatHandoff) return
        scheduleRecovery(reason = "resolver_dismissed", delayMs = RESOLVER_CANCEL_GRACE_MS)
    }

    private fun isHostMainActivity(activity: Activity): Boolean =
        activity.packageName == appPackage &&
            activity.javaClass.simpleName == "MainActivity"

    /**
     * Matches chooser activities by class-name fragments or by an intent action containing
     * XSPACE_RESOLVER in any case; a null intent or action counts as no match.
     */
    private fun isResolverActivity(activity: Activity): Boolean {
        val className = activity.javaClass.name
        return className.contains("XSpaceResolveActivity") ||
            className.contains("ResolverActivity") ||
            (activity.intent?.action ?: "").contains("XSPACE_RESOLVER", ignoreCase = true)
    }

    /**
     * Only one recovery runs at a time; scheduling again restarts the delay.
     */
    private fun scheduleRecovery(reason: String, delayMs: Long) {
        recoveryJob?.cancel()
        recoveryJob = recoveryScope.launch {
            delay(delayMs)
            // Conditions are rechecked after the delay because launchPay may have returned or
            // WeChat may have appeared meanwhile.
            if (!weChatPay.hasPendingPay() || launchTracker.weChatHandoff) return@launch
            val pending = pendingStore.read()
            // The result is Success only when the server reports the pending order as fulfilled.
            // No pending record, a failed fetch or any other status gives Cancelled.
            val result: WeChatPayResult = pending
                ?.let {
                    runCatching { repository.fetchBillingOrder(it.orderNo).status }.getOrNull()
                }
                ?.takeIf { it == "fulfilled" }
                ?.let { WeChatPayResult.Success }
                ?: WeChatPayResult.Cancelled
            // Stops here if a WeChat hand-off cancelled the job during the fetch, so a late result
            // never overrides a real payment flow.
            ensureActive()
            val applied = weChatPay.completePendingPay(result)
            launchTracker.reset()
            Log.i(
                TAG,
                "[payment] component=android_billing event=$reason result=${result::class.simpleName} applied=$applied order=${pending?.orderNo}"
            )
        }
    }

    override fun onCreate(owner: LifecycleOwner) = Unit
    override fun onResume(owner: LifecycleOwner) = Unit
    override fun onPause(owner: LifecycleOwner) = Unit
    override fun onStop(owner: LifecycleOwner) = Unit
    override fun onDestroy(owner: LifecycleOwner) = Unit

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
