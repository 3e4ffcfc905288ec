/*
 * Implements the worker's assisted factory by forwarding the Context and WorkerParameters to
 * WidgetFeedRefreshWorker_Factory, which adds the injected coordinator.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class WidgetFeedRefreshWorker_AssistedFactory_Impl implements WidgetFeedRefreshWorker_AssistedFactory {
  private final WidgetFeedRefreshWorker_Factory delegateFactory;

  WidgetFeedRefreshWorker_AssistedFactory_Impl(WidgetFeedRefreshWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public WidgetFeedRefreshWorker create(Context context, WorkerParameters parameters) {
    // Each call builds a new worker through the delegate, combining these runtime arguments with a
    // coordinator from the delegate's provider.
    return delegateFactory.get(context, parameters);
  }

  /**
   * Both create methods wrap a new implementation in an InstanceFactory and differ only in whether
   * the caller needs a javax.inject Provider or a Dagger Provider.
   */
  public static Provider<WidgetFeedRefreshWorker_AssistedFactory> create(
      WidgetFeedRefreshWorker_Factory delegateFactory) {
    return InstanceFactory.create(new WidgetFeedRefreshWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<WidgetFeedRefreshWorker_AssistedFactory> createFactoryProvider(
      WidgetFeedRefreshWorker_Factory delegateFactory) {
    return InstanceFactory.create(new WidgetFeedRefreshWorker_AssistedFactory_Impl(delegateFactory));
  }
}
