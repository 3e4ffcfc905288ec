/*
 * Creates WidgetHomePin objects from a Context that the provider hands over when get() is called.
 */
package com.sysatra.core.widgetfeed;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WidgetHomePin_Factory implements Factory<WidgetHomePin> {
  private final Provider<Context> contextProvider;

  private WidgetHomePin_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WidgetHomePin get() {
    return newInstance(contextProvider.get());
  }

  public static WidgetHomePin_Factory create(Provider<Context> contextProvider) {
    return new WidgetHomePin_Factory(contextProvider);
  }

  public static WidgetHomePin newInstance(Context context) {
    // Lets code that already has a Context build a WidgetHomePin directly, without going through
    // the provider.
    return new WidgetHomePin(context);
  }
}
