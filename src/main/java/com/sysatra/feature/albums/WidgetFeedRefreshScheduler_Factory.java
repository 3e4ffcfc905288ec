/*
 * Supplies WidgetFeedRefreshScheduler instances to dependency injection; get resolves the Context
 * provider on each call, and newInstance passes that Context straight to the scheduler
 * constructor, which takes no other dependency.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WidgetFeedRefreshScheduler_Factory implements Factory<WidgetFeedRefreshScheduler> {
  private final Provider<Context> contextProvider;

  private WidgetFeedRefreshScheduler_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WidgetFeedRefreshScheduler get() {
    return newInstance(contextProvider.get());
  }

  public static WidgetFeedRefreshScheduler_Factory create(Provider<Context> contextProvider) {
    return new WidgetFeedRefreshScheduler_Factory(contextProvider);
  }

  public static WidgetFeedRefreshScheduler newInstance(Context context) {
    return new WidgetFeedRefreshScheduler(context);
  }
}
