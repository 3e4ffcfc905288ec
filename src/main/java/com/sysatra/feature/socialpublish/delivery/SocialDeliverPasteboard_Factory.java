/*
 * Supplies SocialDeliverPasteboard objects from a Context provider: get() fetches a Context on
 * each call and hands it to newInstance, which runs the constructor, and nothing is cached here.
 */
package com.sysatra.feature.socialpublish.delivery;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialDeliverPasteboard_Factory implements Factory<SocialDeliverPasteboard> {
  private final Provider<Context> contextProvider;

  private SocialDeliverPasteboard_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SocialDeliverPasteboard get() {
    return newInstance(contextProvider.get());
  }

  public static SocialDeliverPasteboard_Factory create(Provider<Context> contextProvider) {
    return new SocialDeliverPasteboard_Factory(contextProvider);
  }

  /**
   * Static, so code that already holds a Context can build a pasteboard without going through a
   * provider.
   */
  public static SocialDeliverPasteboard newInstance(Context context) {
    return new SocialDeliverPasteboard(context);
  }
}
