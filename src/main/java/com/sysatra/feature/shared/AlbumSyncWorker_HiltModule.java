/*
 * Dagger module that adds AlbumSyncWorker's assisted factory to the map of worker factories Hilt
 * uses when WorkManager asks for a worker.
 */
package com.sysatra.feature.shared;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface AlbumSyncWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.sysatra.feature.shared.AlbumSyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(AlbumSyncWorker_AssistedFactory factory);
}
