/*
 * Builds ContentIdentityPreparer objects from a database and a digest provider. create() stores
 * the two providers. Each get() reads one value from each provider and passes them to
 * newInstance(), which calls the constructor directly. The factory keeps no instance, so every
 * get() returns a new preparer.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ContentIdentityPreparer_Factory implements Factory<ContentIdentityPreparer> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<ContentDigestProvider> digestProvider;

  private ContentIdentityPreparer_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<ContentDigestProvider> digestProvider) {
    this.databaseProvider = databaseProvider;
    this.digestProvider = digestProvider;
  }

  @Override
  public ContentIdentityPreparer get() {
    // Java evaluates the arguments left to right, so the database provider is asked before the
    // digest provider on every call.
    return newInstance(databaseProvider.get(), digestProvider.get());
  }

  public static ContentIdentityPreparer_Factory create(
      Provider<SysaTraDatabase> databaseProvider, Provider<ContentDigestProvider> digestProvider) {
    return new ContentIdentityPreparer_Factory(databaseProvider, digestProvider);
  }

  public static ContentIdentityPreparer newInstance(SysaTraDatabase database,
      ContentDigestProvider digest) {
    return new ContentIdentityPreparer(database, digest);
  }
}
