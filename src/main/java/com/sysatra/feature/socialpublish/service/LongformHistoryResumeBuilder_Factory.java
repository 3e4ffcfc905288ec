/*
 * Creates LongformHistoryResumeBuilder from five inputs: the ArticleDraftClient, the
 * SysaTraDatabase and three longform stores for local bindings, editor preferences and local
 * drafts, each of which has its own Context-based factory in this package. get() resolves every
 * provider on each call, in constructor order, and passes the values through newInstance. Nothing
 * is resolved when the factory is created, only when an instance is requested.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LongformHistoryResumeBuilder_Factory implements Factory<LongformHistoryResumeBuilder> {
  private final Provider<ArticleDraftClient> clientProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<LongformDraftLocalBindingStore> bindingStoreProvider;

  private final Provider<LongformDraftEditorPrefsStore> editorPrefsStoreProvider;

  /**
   * Same store type that LocalArticleDraftClient_Factory uses for its client.
   */
  private final Provider<LongformLocalDraftStore> localDraftStoreProvider;

  /**
   * Only stores the providers.
   */
  private LongformHistoryResumeBuilder_Factory(Provider<ArticleDraftClient> clientProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<LongformDraftLocalBindingStore> bindingStoreProvider,
      Provider<LongformDraftEditorPrefsStore> editorPrefsStoreProvider,
      Provider<LongformLocalDraftStore> localDraftStoreProvider) {
    this.clientProvider = clientProvider;
    this.databaseProvider = databaseProvider;
    this.bindingStoreProvider = bindingStoreProvider;
    this.editorPrefsStoreProvider = editorPrefsStoreProvider;
    this.localDraftStoreProvider = localDraftStoreProvider;
  }

  @Override
  public LongformHistoryResumeBuilder get() {
    // Argument order matches newInstance; the five types are distinct, so a mix-up fails to
    // compile.
    return newInstance(clientProvider.get(), databaseProvider.get(), bindingStoreProvider.get(), editorPrefsStoreProvider.get(), localDraftStoreProvider.get());
  }

  public static LongformHistoryResumeBuilder_Factory create(
      Provider<ArticleDraftClient> clientProvider, Provider<SysaTraDatabase> databaseProvider,
      Provider<LongformDraftLocalBindingStore> bindingStoreProvider,
      Provider<LongformDraftEditorPrefsStore> editorPrefsStoreProvider,
      Provider<LongformLocalDraftStore> localDraftStoreProvider) {
    return new LongformHistoryResumeBuilder_Factory(clientProvider, databaseProvider, bindingStoreProvider, editorPrefsStoreProvider, localDraftStoreProvider);
  }

  /**
   * Static construction from resolved values, bypassing the providers.
   */
  public static LongformHistoryResumeBuilder newInstance(ArticleDraftClient client,
      SysaTraDatabase database, LongformDraftLocalBindingStore bindingStore,
      LongformDraftEditorPrefsStore editorPrefsStore, LongformLocalDraftStore localDraftStore) {
    return new LongformHistoryResumeBuilder(client, database, bindingStore, editorPrefsStore, localDraftStore);
  }
}
