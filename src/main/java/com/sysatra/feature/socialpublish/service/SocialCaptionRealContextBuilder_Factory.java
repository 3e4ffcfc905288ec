/*
 * Supplies SocialCaptionRealContextBuilder objects to Dagger. create wraps the database and
 * MePersonStore providers, and each get call reads them, database first, then passes both to
 * newInstance, which calls the builder's constructor.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.MePersonStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Dagger factory for SocialCaptionRealContextBuilder, which draws on SysaTraDatabase and
 * MePersonStore.
 */
public final class SocialCaptionRealContextBuilder_Factory implements Factory<SocialCaptionRealContextBuilder> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<MePersonStore> mePersonStoreProvider;

  private SocialCaptionRealContextBuilder_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<MePersonStore> mePersonStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.mePersonStoreProvider = mePersonStoreProvider;
  }

  @Override
  public SocialCaptionRealContextBuilder get() {
    // The providers are read on every call, so each call makes a new builder rather than reusing
    // one.
    return newInstance(databaseProvider.get(), mePersonStoreProvider.get());
  }

  public static SocialCaptionRealContextBuilder_Factory create(
      Provider<SysaTraDatabase> databaseProvider, Provider<MePersonStore> mePersonStoreProvider) {
    return new SocialCaptionRealContextBuilder_Factory(databaseProvider, mePersonStoreProvider);
  }

  /**
   * Static path for callers already holding both dependencies.
   */
  public static SocialCaptionRealContextBuilder newInstance(SysaTraDatabase database,
      MePersonStore mePersonStore) {
    return new SocialCaptionRealContextBuilder(database, mePersonStore);
  }
}
