/*
 * Fetches the app config from the repository and converts it to an AppUpdateRemote; exceptions
 * from the fetch propagate to the caller.
 */
package com.sysatra.app.navigation

import com.sysatra.core.common.AppUpdateRemote
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.toAppUpdateRemote

internal suspend fun fetchAppUpdateForUpdateCheck(repository: SysaTraRepository): AppUpdateRemote {
    return repository.fetchAppConfig().toAppUpdateRemote()
}
