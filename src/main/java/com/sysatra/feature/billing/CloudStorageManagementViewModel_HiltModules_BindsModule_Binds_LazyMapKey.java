/*
 * Holds the fully qualified class name that serves as the lazy map key for the view model's
 * ViewModel binding.
 */
package com.sysatra.feature.billing;

public final class CloudStorageManagementViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CloudStorageManagementViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.billing.CloudStorageManagementViewModel";
}
