/*
 * Supplies VisionUploadGate objects to Dagger from a single PhotoVisionPerRefCacheStore provider.
 * create wraps that provider in a new factory, and get passes whatever the provider returns at
 * call time to newInstance, which calls the constructor.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VisionUploadGate_Factory implements Factory<VisionUploadGate> {
  private final Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider;

  private VisionUploadGate_Factory(
      Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider) {
    this.photoVisionPerRefCacheStoreProvider = photoVisionPerRefCacheStoreProvider;
  }

  @Override
  public VisionUploadGate get() {
    // A new gate is built on each call. Whether the store inside it is shared depends on how the
    // store's own provider is bound.
    return newInstance(photoVisionPerRefCacheStoreProvider.get());
  }

  public static VisionUploadGate_Factory create(
      Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider) {
    return new VisionUploadGate_Factory(photoVisionPerRefCacheStoreProvider);
  }

  public static VisionUploadGate newInstance(
      PhotoVisionPerRefCacheStore photoVisionPerRefCacheStore) {
    return new VisionUploadGate(photoVisionPerRefCacheStore);
  }
}
