/*
 * Supplies MemoirDraftHandoff objects to Dagger from six providers: a memoir draft seeder, a local
 * draft store, the database, a draft binding store, an editor prefs store and an article draft
 * client. create stores the providers, and get resolves each one once and hands the results to
 * newInstance. newInstance calls the constructor with the same six values in the same order.
 */
package com.sysatra.feature.socialpublish.memoir.service;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.socialpublish.service.ArticleDraftClient;
import com.sysatra.feature.socialpublish.service.LongformDraftEditorPrefsStore;
import com.sysatra.feature.socialpublish.service.LongformDraftLocalBindingStore;
import com.sysatra.feature.socialpublish.service.LongformLocalDraftStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirDraftHandoff_Factory implements Factory<MemoirDraftHandoff> {
  private final Provider<MemoirLocalDraftSeeder> seederProvider;

  private final Provider<LongformLocalDraftStore> localDraftStoreProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<LongformDraftLocalBindingStore> bindingStoreProvider;

  private final Provider<LongformDraftEditorPrefsStore> editorPrefsStoreProvider;

  private final Provider<ArticleDraftClient> articleDraftClientProvider;

  private MemoirDraftHandoff_Factory(Provider<MemoirLocalDraftSeeder> seederProvider,
      Provider<LongformLocalDraftStore> localDraftStoreProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<LongformDraftLocalBindingStore> bindingStoreProvider,
      Provider<LongformDraftEditorPrefsStore> editorPrefsStoreProvider,
      Provider<ArticleDraftClient> articleDraftClientProvider) {
    this.seederProvider = seederProvider;
    this.localDraftStoreProvider = localDraftStoreProvider;
    this.databaseProvider = databaseProvider;
    this.bindingStoreProvider = bindingStoreProvider;
    this.editorPrefsStoreProvider = editorPrefsStoreProvider;
    this.articleDraftClientProvider = articleDraftClientProvider;
  }

  @Override
  public MemoirDraftHandoff get() {
    // Java evaluates these arguments left to right, so the providers are asked in field order,
    // seeder first and article client last. Nothing is cached, so two get calls give two distinct
    // MemoirDraftHandoff objects.
    return newInstance(seederProvider.get(), localDraftStoreProvider.get(), databaseProvider.get(), bindingStoreProvider.get(), editorPrefsStoreProvider.get(), articleDraftClientProvider.get());
  }

  public static MemoirDraftHandoff_Factory create(Provider<MemoirLocalDraftSeeder> seederProvider,
      Provider<LongformLocalDraftStore> localDraftStoreProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<LongformDraftLocalBindingStore> bindingStoreProvider,
      Provider<LongformDraftEditorPrefsStore> editorPrefsStoreProvider,
      Provider<ArticleDraftClient> articleDraftClientProvider) {
    return new MemoirDraftHandoff_Factory(seederProvider, localDraftStoreProvider, databaseProvider, bindingStoreProvider, editorPrefsStoreProvider, articleDraftClientProvider);
  }

  /**
   * Parameter order must match the MemoirDraftHandoff constructor. Every parameter has a distinct
   * type, so a misordered call fails to compile. Adding a dependency means changing the fields,
   * the private constructor, create, get and this method together.
   */
  public static MemoirDraftHandoff newInstance(MemoirLocalDraftSeeder seeder,
      LongformLocalDraftStore localDraftStore, SysaTraDatabase database,
      LongformDraftLocalBindingStore bindingStore, LongformDraftEditorPrefsStore editorPrefsStore,
      ArticleDraftClient articleDraftClient) {
    return new MemoirDraftHandoff(seeder, localDraftStore, database, bindingStore, editorPrefsStore, articleDraftClient);
  }
}
