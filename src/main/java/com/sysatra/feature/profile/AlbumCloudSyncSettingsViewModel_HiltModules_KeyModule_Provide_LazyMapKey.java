package com.sysatra.feature.profile;

/**
 * Holds the fully qualified name of {@link AlbumCloudSyncSettingsViewModel} used as its lazy class key.
 */
public final class AlbumCloudSyncSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match the class name exactly; a stale string breaks the key lookup.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.profile.AlbumCloudSyncSettingsViewModel";

  // References the ViewModel type for generated code.
  static AlbumCloudSyncSettingsViewModel keepFieldType;
}
