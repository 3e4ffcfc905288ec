/*
 * Holds the class name used as the key for the KeyModule map entry, and the string must equal the
 * fully qualified name of the view model.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire;

public final class StylePersonaQuestionnaireViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static StylePersonaQuestionnaireViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.ui.questionnaire.StylePersonaQuestionnaireViewModel";
}
