/*
 * Restarts library catch-up and sync work in a fixed order after the timeline cold-start gate
 * opens.
 */
package com.sysatra.app.navigation

import com.sysatra.app.sync.PersonTagDrainScheduler
import com.sysatra.app.sync.SceneTopologyDrainScheduler
import com.sysatra.core.common.PrintSurfaceFeature
import com.sysatra.feature.print.PrintOrderReconciliationService
import com.sysatra.feature.shared.AlbumSyncScheduler
import com.sysatra.feature.shared.AlbumSyncService
import com.sysatra.feature.shared.OriginalUploadService
import com.sysatra.feature.timeline.TimelineColdStartBackgroundWorkGate
import com.sysatra.feature.timeline.TimelineRepository

internal suspend fun resumeLibrarySync(
    printReconciliation: PrintOrderReconciliationService,
    albumSyncScheduler: AlbumSyncScheduler,
    sceneTopologyDrainScheduler: SceneTopologyDrainScheduler,
    personTagDrainScheduler: PersonTagDrainScheduler,
    originalUploadService: OriginalUploadService,
    albumSyncService: AlbumSyncService,
    timelineRepository: TimelineRepository,
) {
    // All later steps wait for this call to return.
    TimelineColdStartBackgroundWorkGate.waitUntilReady()
    // Errors from deletion catch-up are discarded so the scheduling steps below still run.
    runCatching { timelineRepository.applyLibraryDeletionCatchUp() }
    // Print reconciliation runs only with the print surface enabled and is not wrapped, so a throw
    // here skips every step below.
    if (PrintSurfaceFeature.isEnabled()) {
        printReconciliation.reconcile()
    }
    albumSyncScheduler.scheduleFlushAllCoalesced()
    sceneTopologyDrainScheduler.scheduleDrain()
    personTagDrainScheduler.scheduleDrain()
    originalUploadService.scheduleDrain()
    albumSyncService.reconcileContributorAlbumAccess()
}
