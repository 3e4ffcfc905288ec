/*
 * Creates OriginalLiveMotionUploadLedger, which depends only on a Context. create() stores the
 * Context provider, and every get() resolves it and constructs a separate ledger.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalLiveMotionUploadLedger_Factory implements Factory<OriginalLiveMotionUploadLedger> {
  private final Provider<Context> contextProvider;

  private OriginalLiveMotionUploadLedger_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OriginalLiveMotionUploadLedger get() {
    return newInstance(contextProvider.get());
  }

  public static OriginalLiveMotionUploadLedger_Factory create(Provider<Context> contextProvider) {
    return new OriginalLiveMotionUploadLedger_Factory(contextProvider);
  }

  /**
   * Lets code that holds a Context build a ledger directly, without going through a provider.
   */
  public static OriginalLiveMotionUploadLedger newInstance(Context context) {
    return new OriginalLiveMotionUploadLedger(context);
  }
}
