/*
 * Gives the detail view model's class name as a string key, and keepFieldType holds a typed
 * reference to that class.
 */
package com.sysatra.feature.socialpublish.ui;

public final class CaptionPublishHistoryDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.CaptionPublishHistoryDetailViewModel";

  static CaptionPublishHistoryDetailViewModel keepFieldType;
}
