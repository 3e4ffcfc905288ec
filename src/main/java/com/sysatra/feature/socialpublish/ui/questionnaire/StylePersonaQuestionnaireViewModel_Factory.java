/*
 * Builds StylePersonaQuestionnaireViewModel from six providers, one per constructor argument.
 * create() stores the providers. Each get() call pulls one value from every provider in
 * constructor order and hands them to newInstance(), which calls the constructor. newInstance()
 * can also be called directly with objects already in hand, which skips the providers.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.socialpublish.service.SocialCaptionClient;
import com.sysatra.feature.socialpublish.service.StylePersonaService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StylePersonaQuestionnaireViewModel_Factory implements Factory<StylePersonaQuestionnaireViewModel> {
  /**
   * These provider fields are set once, at construction. Whether get() on one of them yields a new
   * object or a shared one depends on how that dependency is bound elsewhere, not on this class.
   */
  private final Provider<Context> contextProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<StylePersonaService> stylePersonaServiceProvider;

  private final Provider<SocialCaptionClient> captionClientProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  /**
   * The constructor is private, so instances come only from create(). The argument order here must
   * match create() and the view model constructor, since the values are passed by position.
   */
  private StylePersonaQuestionnaireViewModel_Factory(Provider<Context> contextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<StylePersonaService> stylePersonaServiceProvider,
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    this.contextProvider = contextProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.stylePersonaServiceProvider = stylePersonaServiceProvider;
    this.captionClientProvider = captionClientProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public StylePersonaQuestionnaireViewModel get() {
    // Dependencies are resolved at each call rather than at create(), so each view model built
    // here receives whatever the providers return at that moment.
    return newInstance(contextProvider.get(), savedStateHandleProvider.get(), stylePersonaServiceProvider.get(), captionClientProvider.get(), tokenStoreProvider.get(), repositoryProvider.get());
  }

  public static StylePersonaQuestionnaireViewModel_Factory create(
      Provider<Context> contextProvider, Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<StylePersonaService> stylePersonaServiceProvider,
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    return new StylePersonaQuestionnaireViewModel_Factory(contextProvider, savedStateHandleProvider, stylePersonaServiceProvider, captionClientProvider, tokenStoreProvider, repositoryProvider);
  }

  /**
   * Arguments pass straight through with no checks, so a null given here reaches the view model
   * constructor unchanged.
   */
  public static StylePersonaQuestionnaireViewModel newInstance(Context context,
      SavedStateHandle savedStateHandle, StylePersonaService stylePersonaService,
      SocialCaptionClient captionClient, AuthTokenStore tokenStore,
      SysaTraRepository repository) {
    return new StylePersonaQuestionnaireViewModel(context, savedStateHandle, stylePersonaService, captionClient, tokenStore, repository);
  }
}
