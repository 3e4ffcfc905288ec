/*
 * Builds StylePersonaTemplatePickerViewModel from a single StylePersonaService provider. create()
 * stores the provider. Each get() resolves the service and hands it to newInstance(), which calls
 * the constructor.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire;

import com.sysatra.feature.socialpublish.service.StylePersonaService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StylePersonaTemplatePickerViewModel_Factory implements Factory<StylePersonaTemplatePickerViewModel> {
  private final Provider<StylePersonaService> stylePersonaServiceProvider;

  private StylePersonaTemplatePickerViewModel_Factory(
      Provider<StylePersonaService> stylePersonaServiceProvider) {
    this.stylePersonaServiceProvider = stylePersonaServiceProvider;
  }

  @Override
  public StylePersonaTemplatePickerViewModel get() {
    // The service is fetched at each call, not when the factory is created.
    return newInstance(stylePersonaServiceProvider.get());
  }

  public static StylePersonaTemplatePickerViewModel_Factory create(
      Provider<StylePersonaService> stylePersonaServiceProvider) {
    return new StylePersonaTemplatePickerViewModel_Factory(stylePersonaServiceProvider);
  }

  public static StylePersonaTemplatePickerViewModel newInstance(
      StylePersonaService stylePersonaService) {
    // There is no null check, so the argument goes straight to the constructor.
    return new StylePersonaTemplatePickerViewModel(stylePersonaService);
  }
}
