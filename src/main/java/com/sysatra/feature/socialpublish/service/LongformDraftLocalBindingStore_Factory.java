/*
 * Produces LongformDraftLocalBindingStore objects from an Android Context;
 * LongformHistoryResumeBuilder_Factory takes this store as one of its inputs. get() fetches the
 * Context per call and passes it to newInstance.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LongformDraftLocalBindingStore_Factory implements Factory<LongformDraftLocalBindingStore> {
  private final Provider<Context> contextProvider;

  private LongformDraftLocalBindingStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LongformDraftLocalBindingStore get() {
    // A new store is constructed on each call.
    return newInstance(contextProvider.get());
  }

  public static LongformDraftLocalBindingStore_Factory create(Provider<Context> contextProvider) {
    return new LongformDraftLocalBindingStore_Factory(contextProvider);
  }

  public static LongformDraftLocalBindingStore newInstance(Context context) {
    return new LongformDraftLocalBindingStore(context);
  }
}
