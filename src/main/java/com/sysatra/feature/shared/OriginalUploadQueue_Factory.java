/*
 * Builds OriginalUploadQueue objects from a single Context provider. The get() method takes a
 * Context per call and passes it through newInstance to the queue constructor. The factory keeps
 * no queue, so repeated get() calls produce separate queues unless the binding is cached
 * elsewhere.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalUploadQueue_Factory implements Factory<OriginalUploadQueue> {
  private final Provider<Context> contextProvider;

  private OriginalUploadQueue_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OriginalUploadQueue get() {
    // The Context is fetched on every call rather than stored, so the factory holds only the
    // provider.
    return newInstance(contextProvider.get());
  }

  public static OriginalUploadQueue_Factory create(Provider<Context> contextProvider) {
    return new OriginalUploadQueue_Factory(contextProvider);
  }

  public static OriginalUploadQueue newInstance(Context context) {
    return new OriginalUploadQueue(context);
  }
}
