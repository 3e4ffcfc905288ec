/*
 * Dagger factory that builds ContentIdentityNamespaceStore from a Context provider.
 */
package com.sysatra.core.datastore;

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
public final class ContentIdentityNamespaceStore_Factory implements Factory<ContentIdentityNamespaceStore> {
  private final Provider<Context> contextProvider;

  private ContentIdentityNamespaceStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ContentIdentityNamespaceStore get() {
    // Resolves the Context lazily at each get; create alone reads nothing, and each call returns a
    // separate store.
    return newInstance(contextProvider.get());
  }

  public static ContentIdentityNamespaceStore_Factory create(Provider<Context> contextProvider) {
    return new ContentIdentityNamespaceStore_Factory(contextProvider);
  }

  public static ContentIdentityNamespaceStore newInstance(Context context) {
    return new ContentIdentityNamespaceStore(context);
  }
}
