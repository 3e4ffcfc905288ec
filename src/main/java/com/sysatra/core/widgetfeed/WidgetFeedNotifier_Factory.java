/*
 * Creates a WidgetFeedNotifier from a Context supplied by a provider, one new notifier per get()
 * call.
 */
package com.sysatra.core.widgetfeed;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WidgetFeedNotifier_Factory implements Factory<WidgetFeedNotifier> {
  private final Provider<Context> contextProvider;

  private WidgetFeedNotifier_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WidgetFeedNotifier get() {
    // The Context is taken from the provider only here, at call time, and never when create()
    // builds the factory.
    return newInstance(contextProvider.get());
  }

  public static WidgetFeedNotifier_Factory create(Provider<Context> contextProvider) {
    return new WidgetFeedNotifier_Factory(contextProvider);
  }

  public static WidgetFeedNotifier newInstance(Context context) {
    return new WidgetFeedNotifier(context);
  }
}
