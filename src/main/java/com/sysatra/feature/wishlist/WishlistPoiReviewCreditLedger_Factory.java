/*
 * Supplies WishlistPoiReviewCreditLedger instances to Dagger; get reads a Context from the single
 * stored provider and passes it to newInstance, which runs the constructor.
 */
package com.sysatra.feature.wishlist;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class WishlistPoiReviewCreditLedger_Factory implements Factory<WishlistPoiReviewCreditLedger> {
  private final Provider<Context> contextProvider;

  private WishlistPoiReviewCreditLedger_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WishlistPoiReviewCreditLedger get() {
    // The provider is read on every call and no ledger is kept here, so repeated get calls return
    // distinct objects unless a scope wraps this factory.
    return newInstance(contextProvider.get());
  }

  public static WishlistPoiReviewCreditLedger_Factory create(Provider<Context> contextProvider) {
    return new WishlistPoiReviewCreditLedger_Factory(contextProvider);
  }

  public static WishlistPoiReviewCreditLedger newInstance(Context context) {
    return new WishlistPoiReviewCreditLedger(context);
  }
}
