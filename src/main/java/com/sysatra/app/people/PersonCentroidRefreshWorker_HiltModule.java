/*
 * Registers the worker's assisted factory in a Dagger map, keyed by the worker's fully qualified
 * class name, so a lookup by that string finds this factory.
 */
package com.sysatra.app.people;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface PersonCentroidRefreshWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.sysatra.app.people.PersonCentroidRefreshWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      PersonCentroidRefreshWorker_AssistedFactory factory);
}
