/*
 * Adds LibraryPlaceMetadataWorker's assisted factory to the multibound worker-factory map under
 * the worker's fully qualified class name. That key has to match the class for lookups to succeed.
 */
package com.sysatra.app.indexing;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public abstract interface LibraryPlaceMetadataWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.sysatra.app.indexing.LibraryPlaceMetadataWorker")
  abstract WorkerAssistedFactory<? extends ListenableWorker> bind(
      LibraryPlaceMetadataWorker_AssistedFactory factory);
}
