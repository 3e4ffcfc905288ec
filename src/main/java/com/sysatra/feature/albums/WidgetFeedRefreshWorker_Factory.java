/*
 * Builds WidgetFeedRefreshWorker by combining a per-call Context and WorkerParameters with a
 * coordinator drawn from an injected provider; it does not implement Factory because the worker
 * needs those runtime arguments.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;

public final class WidgetFeedRefreshWorker_Factory {
  private final Provider<WidgetFeedCoordinator> coordinatorProvider;

  private WidgetFeedRefreshWorker_Factory(Provider<WidgetFeedCoordinator> coordinatorProvider) {
    this.coordinatorProvider = coordinatorProvider;
  }

  public WidgetFeedRefreshWorker get(Context context, WorkerParameters params) {
    // The coordinator provider is asked once per worker, after the two runtime arguments are
    // already in hand.
    return newInstance(context, params, coordinatorProvider.get());
  }

  public static WidgetFeedRefreshWorker_Factory create(
      Provider<WidgetFeedCoordinator> coordinatorProvider) {
    return new WidgetFeedRefreshWorker_Factory(coordinatorProvider);
  }

  public static WidgetFeedRefreshWorker newInstance(Context context, WorkerParameters params,
      WidgetFeedCoordinator coordinator) {
    return new WidgetFeedRefreshWorker(context, params, coordinator);
  }
}
