package com.sysatra.feature.profile;

/**
 * Holds the fully qualified name of {@link AiSuggestionsHubViewModel} used as its lazy class key.
 */
public final class AiSuggestionsHubViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match the class name exactly; a stale string breaks the key lookup.
   */
  public static String lazyClassKeyName = "com.sysatra.feature.profile.AiSuggestionsHubViewModel";

  // References the ViewModel type for generated code.
  static AiSuggestionsHubViewModel keepFieldType;
}
