/*
 * Creates WishlistDraftCreditLedger objects, each from a Context drawn from the wrapped provider
 * when get runs. Each create call allocates a new factory, unlike the dependency-free factories
 * here, which return one shared instance.
 */
package com.sysatra.feature.wishlist;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistDraftCreditLedger_Factory implements Factory<WishlistDraftCreditLedger> {
  private final Provider<Context> contextProvider;

  private WishlistDraftCreditLedger_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WishlistDraftCreditLedger get() {
    return newInstance(contextProvider.get());
  }

  public static WishlistDraftCreditLedger_Factory create(Provider<Context> contextProvider) {
    return new WishlistDraftCreditLedger_Factory(contextProvider);
  }

  /**
   * Direct construction for callers that already hold a Context and have no provider.
   */
  public static WishlistDraftCreditLedger newInstance(Context context) {
    return new WishlistDraftCreditLedger(context);
  }
}
