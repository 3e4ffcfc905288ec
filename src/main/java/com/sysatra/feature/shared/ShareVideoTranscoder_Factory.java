/*
 * Builds ShareVideoTranscoder objects for Dagger. The factory holds a Context provider and asks it
 * for a Context on every get(), so each call returns a new transcoder.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareVideoTranscoder_Factory implements Factory<ShareVideoTranscoder> {
  private final Provider<Context> contextProvider;

  private ShareVideoTranscoder_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ShareVideoTranscoder get() {
    // newInstance is public as well, so code that already has a Context can build a transcoder
    // directly.
    return newInstance(contextProvider.get());
  }

  public static ShareVideoTranscoder_Factory create(Provider<Context> contextProvider) {
    return new ShareVideoTranscoder_Factory(contextProvider);
  }

  public static ShareVideoTranscoder newInstance(Context context) {
    return new ShareVideoTranscoder(context);
  }
}
