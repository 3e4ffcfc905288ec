/*
 * Supplies LibraryEnhancementSlot objects for Dagger from a SysaTraDatabase provider and a
 * LibraryAnalysisPreferences provider. Both are resolved only inside get(), once per call, and
 * handed to the constructor through newInstance. Each call therefore produces a separate slot.
 */
package com.sysatra.app.indexing;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.common.LibraryAnalysisPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryEnhancementSlot_Factory implements Factory<LibraryEnhancementSlot> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<LibraryAnalysisPreferences> analysisPreferencesProvider;

  private LibraryEnhancementSlot_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider) {
    this.databaseProvider = databaseProvider;
    this.analysisPreferencesProvider = analysisPreferencesProvider;
  }

  @Override
  public LibraryEnhancementSlot get() {
    // The database is resolved before the preferences. Both bindings must resolve, or get() fails
    // before a slot is created.
    return newInstance(databaseProvider.get(), analysisPreferencesProvider.get());
  }

  public static LibraryEnhancementSlot_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider) {
    return new LibraryEnhancementSlot_Factory(databaseProvider, analysisPreferencesProvider);
  }

  public static LibraryEnhancementSlot newInstance(SysaTraDatabase db,
      LibraryAnalysisPreferences analysisPreferences) {
    return new LibraryEnhancementSlot(db, analysisPreferences);
  }
}
