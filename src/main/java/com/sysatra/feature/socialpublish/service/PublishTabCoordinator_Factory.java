/*
 * Supplies PublishTabCoordinator objects to Dagger, building each one from the Context that its
 * single provider returns.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PublishTabCoordinator_Factory implements Factory<PublishTabCoordinator> {
  private final Provider<Context> contextProvider;

  private PublishTabCoordinator_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PublishTabCoordinator get() {
    // No coordinator is kept here, so each call yields a new one. Any sharing must come from
    // whatever wraps this factory.
    return newInstance(contextProvider.get());
  }

  public static PublishTabCoordinator_Factory create(Provider<Context> contextProvider) {
    return new PublishTabCoordinator_Factory(contextProvider);
  }

  public static PublishTabCoordinator newInstance(Context context) {
    return new PublishTabCoordinator(context);
  }
}
