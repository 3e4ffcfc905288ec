/*
 * Registers the worker's assisted factory in the worker factory map, so Hilt can build the worker
 * when WorkManager requests it.
 */
package com.sysatra.feature.albums;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface WidgetFeedRefreshWorker_HiltModule {
  /**
   * The string key must equal the worker's fully qualified class name, since that name is the key
   * used for the map lookup.
   */
  @Binds
  @IntoMap
  @StringKey("com.sysatra.feature.albums.WidgetFeedRefreshWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      WidgetFeedRefreshWorker_AssistedFactory factory);
}
