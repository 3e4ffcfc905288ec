/*
 * Supplies a new WidgetFeedStore, built over a Context from a provider, each time get() is called.
 */
package com.sysatra.core.widgetfeed;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WidgetFeedStore_Factory implements Factory<WidgetFeedStore> {
  private final Provider<Context> contextProvider;

  private WidgetFeedStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WidgetFeedStore get() {
    // Nothing is cached here, so two get() calls yield two separate store objects.
    return newInstance(contextProvider.get());
  }

  public static WidgetFeedStore_Factory create(Provider<Context> contextProvider) {
    return new WidgetFeedStore_Factory(contextProvider);
  }

  public static WidgetFeedStore newInstance(Context context) {
    return new WidgetFeedStore(context);
  }
}
