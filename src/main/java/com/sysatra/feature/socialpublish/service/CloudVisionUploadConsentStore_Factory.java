/*
 * Provides CloudVisionUploadConsentStore objects built from an Android Context: get() reads the
 * Context provider on each call and hands the value to newInstance, which only invokes the
 * constructor, so two get() calls give two distinct stores.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CloudVisionUploadConsentStore_Factory implements Factory<CloudVisionUploadConsentStore> {
  private final Provider<Context> contextProvider;

  private CloudVisionUploadConsentStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CloudVisionUploadConsentStore get() {
    return newInstance(contextProvider.get());
  }

  public static CloudVisionUploadConsentStore_Factory create(Provider<Context> contextProvider) {
    return new CloudVisionUploadConsentStore_Factory(contextProvider);
  }

  public static CloudVisionUploadConsentStore newInstance(Context context) {
    return new CloudVisionUploadConsentStore(context);
  }
}
