/*
 * Supplies SocialCaptionJobRecoveryStore objects to Dagger, building each one from the Context
 * that its single provider returns.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialCaptionJobRecoveryStore_Factory implements Factory<SocialCaptionJobRecoveryStore> {
  private final Provider<Context> contextProvider;

  private SocialCaptionJobRecoveryStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SocialCaptionJobRecoveryStore get() {
    // Each call builds a new recovery store, and the factory keeps no reference to earlier ones.
    return newInstance(contextProvider.get());
  }

  public static SocialCaptionJobRecoveryStore_Factory create(Provider<Context> contextProvider) {
    return new SocialCaptionJobRecoveryStore_Factory(contextProvider);
  }

  /**
   * Static shortcut for when a Context is already at hand.
   */
  public static SocialCaptionJobRecoveryStore newInstance(Context context) {
    return new SocialCaptionJobRecoveryStore(context);
  }
}
