/*
 * Wires a WidgetFeedPublisher to a WidgetFeedStore and a WidgetFeedNotifier, each pulled from its
 * provider whenever get() runs.
 */
package com.sysatra.core.widgetfeed;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WidgetFeedPublisher_Factory implements Factory<WidgetFeedPublisher> {
  private final Provider<WidgetFeedStore> storeProvider;

  private final Provider<WidgetFeedNotifier> notifierProvider;

  private WidgetFeedPublisher_Factory(Provider<WidgetFeedStore> storeProvider,
      Provider<WidgetFeedNotifier> notifierProvider) {
    this.storeProvider = storeProvider;
    this.notifierProvider = notifierProvider;
  }

  @Override
  public WidgetFeedPublisher get() {
    // The store is requested before the notifier. Whether the publisher shares either of them with
    // other objects depends on those providers, not on this factory.
    return newInstance(storeProvider.get(), notifierProvider.get());
  }

  public static WidgetFeedPublisher_Factory create(Provider<WidgetFeedStore> storeProvider,
      Provider<WidgetFeedNotifier> notifierProvider) {
    return new WidgetFeedPublisher_Factory(storeProvider, notifierProvider);
  }

  public static WidgetFeedPublisher newInstance(WidgetFeedStore store,
      WidgetFeedNotifier notifier) {
    return new WidgetFeedPublisher(store, notifier);
  }
}
