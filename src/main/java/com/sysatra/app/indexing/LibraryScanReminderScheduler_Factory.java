/*
 * Supplies LibraryScanReminderScheduler to Dagger from a Context and the
 * LibraryScanReminderPreference. get resolves both providers, Context first, and newInstance
 * passes them to the constructor. The resulting scheduler is a dependency of
 * LibraryScanReminderLifecycle_Factory.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import com.sysatra.feature.common.LibraryScanReminderPreference;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryScanReminderScheduler_Factory implements Factory<LibraryScanReminderScheduler> {
  private final Provider<Context> contextProvider;

  private final Provider<LibraryScanReminderPreference> preferenceProvider;

  private LibraryScanReminderScheduler_Factory(Provider<Context> contextProvider,
      Provider<LibraryScanReminderPreference> preferenceProvider) {
    this.contextProvider = contextProvider;
    this.preferenceProvider = preferenceProvider;
  }

  @Override
  public LibraryScanReminderScheduler get() {
    // Both values are fetched on every call, so a new scheduler is built each time this factory's
    // get runs.
    return newInstance(contextProvider.get(), preferenceProvider.get());
  }

  public static LibraryScanReminderScheduler_Factory create(
      Provider<Context> contextProvider,
      Provider<LibraryScanReminderPreference> preferenceProvider) {
    return new LibraryScanReminderScheduler_Factory(contextProvider, preferenceProvider);
  }

  public static LibraryScanReminderScheduler newInstance(Context context,
      LibraryScanReminderPreference preference) {
    return new LibraryScanReminderScheduler(context, preference);
  }
}
