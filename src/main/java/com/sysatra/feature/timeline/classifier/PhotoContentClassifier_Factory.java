/*
 * Dagger factory that builds PhotoContentClassifier from an Android Context. create() stores the
 * provider, and each get() call reads it and builds a new classifier.
 */
package com.sysatra.feature.timeline.classifier;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoContentClassifier_Factory implements Factory<PhotoContentClassifier> {
  private final Provider<Context> contextProvider;

  private PhotoContentClassifier_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PhotoContentClassifier get() {
    // The Context is fetched from the provider on every call, not once when the factory is
    // created.
    return newInstance(contextProvider.get());
  }

  public static PhotoContentClassifier_Factory create(Provider<Context> contextProvider) {
    return new PhotoContentClassifier_Factory(contextProvider);
  }

  public static PhotoContentClassifier newInstance(Context context) {
    return new PhotoContentClassifier(context);
  }
}
