package com.sysatra.feature.shared;

/**
 * Map key for {@link com.sysatra.feature.shared.SharedAlbumsViewModel}.
 */
public final class SharedAlbumsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Map key for {@link com.sysatra.feature.shared.SharedAlbumsViewModel}.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.shared.SharedAlbumsViewModel";

  /**
   * Kept only as a reference to the view model type. It is never assigned here.
   */
  static SharedAlbumsViewModel keepFieldType;
}
