package com.sysatra.feature.socialpublish.ui;

/**
 * Binds-entry key: the history tab view model's class name as text, paired with a field of that
 * type.
 */
public final class PublishHistoryTabViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PublishHistoryTabViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.PublishHistoryTabViewModel";
}
