/*
 * Adds LibraryIndexWorker's assisted factory to the multibound map of worker factories. The map
 * key is the worker's fully qualified class name, and it must match that class for the worker to
 * be found.
 */
package com.sysatra.app.indexing;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public abstract interface LibraryIndexWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.sysatra.app.indexing.LibraryIndexWorker")
  abstract WorkerAssistedFactory<? extends ListenableWorker> bind(
      LibraryIndexWorker_AssistedFactory factory);
}
