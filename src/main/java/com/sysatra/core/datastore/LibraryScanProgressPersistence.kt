/*
 * Contract for saving, reading and clearing an interrupted library scan's progress and its raw
 * pause state.
 */
package com.sysatra.core.datastore

interface LibraryScanProgressPersistence {
    suspend fun getScanProgress(): PersistedScanProgress?
    suspend fun saveScanProgress(progress: PersistedScanProgress)
    suspend fun clearScanProgress()
    suspend fun getPauseStateRaw(): String?
    suspend fun savePauseStateRaw(raw: String)
}
