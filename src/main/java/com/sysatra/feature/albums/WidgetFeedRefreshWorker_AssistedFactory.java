/*
 * Declares the assisted factory Hilt uses to build WidgetFeedRefreshWorker from a Context and
 * WorkerParameters supplied by WorkManager.
 */
package com.sysatra.feature.albums;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface WidgetFeedRefreshWorker_AssistedFactory extends WorkerAssistedFactory<WidgetFeedRefreshWorker> {
}
