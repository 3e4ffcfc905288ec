/*
 * Recomputes the idle upload summary each time the app process comes to the foreground. It gathers
 * the pending local asset ids from the pending counter, asks the failure ledger how many of those
 * are hard-failed, and passes both totals to the progress reporter.
 */
package com.sysatra.feature.shared

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.ShareUploadProgressReporter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Singleton
class ShareUploadAmbientLifecycle @Inject constructor(
    private val progressReporter: ShareUploadProgressReporter,
    private val pendingCounter: ShareUploadPendingCounter,
    private val failureLedger: ShareUploadFailureLedger,
) {
    /**
     * SupervisorJob keeps one failed reconcile from cancelling the scope, so later foreground
     * starts can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    // The store reads are suspend calls, so they run on the Default dispatcher.
                    // Nothing serializes these launches, so reconciles from quick successive
                    // starts may overlap.
                    scope.launch { reconcileFromStore() }
                }
            },
        )
    }

    suspend fun reconcileFromStore() {
        val ids = pendingCounter.collectUniquePendingLocalIds()
        val hard = failureLedger.hardFailedCountAmongPending(ids)
        progressReporter.idleReconcile(ids.size, hard)
    }
}
