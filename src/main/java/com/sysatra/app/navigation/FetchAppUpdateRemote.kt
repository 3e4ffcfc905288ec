/*
 * Suspends on the repository's app config fetch and maps it to an AppUpdateRemote, catching no
 * errors.
 */
package com.sysatra.app.navigation

import com.sysatra.core.common.AppUpdateRemote
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.toAppUpdateRemote

internal suspend fun fetchAppUpdateRemote(repository: SysaTraRepository): AppUpdateRemote {
    return repository.fetchAppConfig().toAppUpdateRemote()
}
