/*
 * Hilt-visible factory contract for AlbumSyncWorker, taking a Context and WorkerParameters.
 */
package com.sysatra.feature.shared;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface AlbumSyncWorker_AssistedFactory extends WorkerAssistedFactory<AlbumSyncWorker> {
}
