/*
 * Runs drainPending on the service, with nothing before or after.
 */
package com.sysatra.feature.shared

internal suspend fun OriginalUploadService.scheduleDrainBody() {
    drainPending()
}
