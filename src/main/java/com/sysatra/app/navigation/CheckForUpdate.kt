/*
 * Runs an update check through AppUpdateGate and maps each of its three results onto Compose
 * state. Every branch first clears the checking flag, then records either a decision or a manual
 * notice.
 */
package com.sysatra.app.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sysatra.app.update.AppUpdateCheckResult
import com.sysatra.app.update.AppUpdateGate
import com.sysatra.app.update.AppUpdateManualNotice
import com.sysatra.app.update.AppUpdateStorage
import com.sysatra.core.common.AppUpdateDecision
import com.sysatra.core.network.SysaTraRepository

internal suspend fun checkForUpdate(
    context: Context,
    repository: SysaTraRepository,
    checkingForUpdate: MutableState<Boolean>,
    updateDecision: MutableState<AppUpdateDecision?>,
    softUpdateDismissed: MutableState<Boolean>,
    manualNotice: MutableState<AppUpdateManualNotice?>,
) {
    // The fetch is passed as a lambda rather than as a result, so the repository is called only if
    // the gate invokes it. The fixed value 103 is passed through unchanged.
    when (val result = AppUpdateGate.check(
        103,
        { fetchAppUpdateForUpdateCheck(repository) },
    )) {
        is AppUpdateCheckResult.Update -> {
            checkingForUpdate.value = false
            updateDecision.value = result.decision
            // The dismissal flag is reset together with the new decision, so an earlier dismissal
            // does not carry over.
            softUpdateDismissed.value = false
        }

        AppUpdateCheckResult.UpToDate -> {
            checkingForUpdate.value = false
            val appContext = context.applicationContext
            AppUpdateStorage.clear(appContext)
            manualNotice.value = AppUpdateManualNotice.UpToDate
        }

        // Failure leaves updateDecision untouched, so any earlier decision stays in place.
        AppUpdateCheckResult.Failed -> {
            checkingForUpdate.value = false
            manualNotice.value = AppUpdateManualNotice.Failed
        }
    }
}
