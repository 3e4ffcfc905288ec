/*
 * Represents each stage of an app update: idle, downloading, ready to install, awaiting install
 * permission, or failed.
 */
package com.sysatra.app.update

sealed interface AppUpdatePhase {
    data object Idle : AppUpdatePhase
    data class Downloading(val bytes: Long, val total: Long?) : AppUpdatePhase
    data class ReadyToInstall(val token: Long) : AppUpdatePhase
    data object NeedsInstallPermission : AppUpdatePhase
    data class Failed(val reason: AppUpdateFailure) : AppUpdatePhase
}
