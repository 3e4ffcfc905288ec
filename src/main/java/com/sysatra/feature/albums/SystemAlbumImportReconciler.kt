package com.sysatra.feature.albums

import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * After each library index batch, adds the photos a device-album import left pending (not yet
 * published) to their albums. Starts when it is first injected.
 */
@Singleton
class SystemAlbumImportReconciler @Inject constructor(
    private val importService: SystemAlbumImportService,
    private val batchEventBus: LibraryIndexBatchEventBus,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        scope.launch {
            batchEventBus.events.collect {
                runCatching { importService.reconcilePending() }
            }
        }
    }
}
