/*
 * Lists why an update download failed, carried by AppUpdateDownloadResult.Failure.
 */
package com.sysatra.core.network

enum class AppUpdateDownloadFailure {
  InsecureUrl,
  Network,
  HashMismatch,
}
