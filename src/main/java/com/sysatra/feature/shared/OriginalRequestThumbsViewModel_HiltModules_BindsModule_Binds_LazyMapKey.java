/*
 * Holds the class name string used as the lazy map key for the ViewModel binding in BindsModule.
 */
package com.sysatra.feature.shared;

public final class OriginalRequestThumbsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.shared.OriginalRequestThumbsViewModel";

  static OriginalRequestThumbsViewModel keepFieldType;
}
