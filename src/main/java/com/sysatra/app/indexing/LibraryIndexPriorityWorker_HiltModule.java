/*
 * Registers the worker's assisted factory in Hilt's worker-factory map. The map key is the
 * worker's fully qualified class name, and it must match the class name WorkManager asks for.
 */
package com.sysatra.app.indexing;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface LibraryIndexPriorityWorker_HiltModule {
  @IntoMap
  @StringKey("com.sysatra.app.indexing.LibraryIndexPriorityWorker")
  @Binds
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      LibraryIndexPriorityWorker_AssistedFactory factory);
}
