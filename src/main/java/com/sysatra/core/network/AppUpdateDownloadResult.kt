/*
 * Outcome of an update download: either the downloaded file or a failure reason.
 */
package com.sysatra.core.network

import java.io.File

sealed class AppUpdateDownloadResult {
  data class Success(val file: File) : AppUpdateDownloadResult()

  data class Failure(val reason: AppUpdateDownloadFailure) : AppUpdateDownloadResult()
}
